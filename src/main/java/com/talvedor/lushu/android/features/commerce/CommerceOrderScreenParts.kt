/*
 * Compose pieces for an order screen, all driven through a CommerceController. A lifecycle
 * observer effect reloads and clears delivery data, an error row retries the load, and an actions
 * section shows guidance and the after-sale note field. orderActionsSection and performOrderAction
 * share the activeAction and refundDraft states, so an action must be selected before
 * performOrderAction runs.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Reloads the order on resume and clears delivery data on pause.
internal fun DisposableEffectScope.orderObserverEffect(lifecycle: Lifecycle, controller: CommerceController, orderId: String): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) controller.loadOrder(orderId)
        if (event == Lifecycle.Event.ON_PAUSE) controller.clearDelivery()
    }
    lifecycle.addObserver(observer)
    // Removing the observer stops callbacks after disposal, and delivery data is cleared even when
    // the composition leaves without a pause event.
    return onDispose { lifecycle.removeObserver(observer); controller.clearDelivery() }
}

@Composable
internal fun LazyItemScope.orderErrorItem(controller: CommerceController, orderId: String, orders: State<CommerceUiState>) {
    val value = orders.value
    CommerceError(value) { controller.loadOrder(orderId) }
}

@Composable
internal fun orderActionsSection(
    pendingOperation: CommercePendingOperation?,
    activeAction: MutableState<CommerceAction?>,
    refundDraft: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val action = activeAction.value
        Text(when (action) {
            CommerceAction.CANCEL -> "仅未支付、未结算且允许取消的订单可取消。"
            CommerceAction.CONFIRM_RECEIPT -> "请在实际收到商品后确认。"
            else -> "售后申请由工作人员处理，不代表已退款；处理中暂停履约和凭证展示。"
        })
        if (pendingOperation != null) Text(if (pendingOperation.conflict) "状态已变化，本次按页面刷新后的状态重新确认。" else "将使用上次原资料恢复同一操作。")
        // The last argument is true when there is no pending operation or it conflicts, and false
        // only when a non-conflicting pending operation is being restored.
        if (activeAction.value == CommerceAction.REQUEST_AFTER_SALE) CommerceField("售后说明", refundDraft.value, { refundDraft.value = it }, pendingOperation?.conflict != false)
    }
}

internal fun performOrderAction(
    controller: CommerceController,
    activeAction: MutableState<CommerceAction?>,
    refundDraft: MutableState<String>,
) {
    // Throws if no action is selected.
    val action = activeAction.value!!
    // Cleared before dispatch, so the selection is reset even if performAction throws.
    activeAction.value = null
    controller.performAction(action, refundDraft.value, true)
}
