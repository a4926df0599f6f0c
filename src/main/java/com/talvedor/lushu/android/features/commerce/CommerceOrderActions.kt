/*
 * Builds the buttons for an order and computes a checkout total. The composable reads the shared
 * UI state to turn buttons off while any busy, loading or payment flag is set, and sends refresh
 * and delivery reads to the controller. For an order action, it only writes the note and chosen
 * action into state held by the caller. checkoutAmount checks the quantity, then picks a price
 * source from the charge mode.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.jsonPrimitive

@Composable
internal fun LazyItemScope.orderActions(
    controller: CommerceController,
    orderId: String,
    order: CommerceOrder,
    uiState: State<CommerceUiState>,
    noteState: MutableState<String>,
    actionState: MutableState<CommerceAction?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        OutlinedButton(
            onClick = { controller.loadOrder(orderId) },
            enabled = !uiState.value.busy && !uiState.value.loading && !uiState.value.paymentBusy,
        ) { Text("刷新订单状态") }
        if (order.canReadDelivery) {
            OutlinedButton(
                onClick = controller::loadDelivery,
                enabled = !uiState.value.busy && !uiState.value.loading && !uiState.value.paymentBusy && !uiState.value.deliveryLoading,
            ) { Text(if (uiState.value.deliveryLoading) "正在读取交付内容" else "查看交付内容") }
        }
        // Each `when` below must cover every entry, so adding an action needs a branch in both.
        CommerceAction.entries.forEach { action ->
            val operation = controller.pendingAction(action)
            // A pending operation without conflict stays resumable even when the order no longer allows the action.
            val visible = when (action) {
                CommerceAction.CANCEL -> order.canCancel
                CommerceAction.CONFIRM_RECEIPT -> order.canReceive
                CommerceAction.REQUEST_AFTER_SALE -> order.canAfterSale
            } || (operation != null && !operation.conflict)
            // Clicking fills the note from the pending operation's payload when resuming, or
            // clears it, so a note typed for one action does not carry into another.
            if (visible) {
                OutlinedButton(
                    onClick = {
                        noteState.value = operation?.payload?.get("note")?.jsonPrimitive?.content.orEmpty()
                        actionState.value = action
                    },
                    enabled = !uiState.value.busy && !uiState.value.loading && !uiState.value.paymentBusy,
                ) {
                    Text(
                        if (operation != null && !operation.conflict) "恢复上次操作" else when (action) {
                            CommerceAction.CANCEL -> "取消订单"
                            CommerceAction.CONFIRM_RECEIPT -> "确认收货"
                            CommerceAction.REQUEST_AFTER_SALE -> "申请售后"
                        },
                    )
                }
            }
        }
    }
}

fun checkoutAmount(config: CommerceConfiguration, draft: CommerceDraft): Long? {
    // Text that is not a number, or a value outside 1 to 99 such as "0" or "100", returns null.
    val quantity = draft.quantity.toIntOrNull()?.takeIf { it in 1..99 } ?: return null
    // In full-price mode, the price comes from the enabled SKU whose id matches the draft, and
    // null if none matches. Other modes use one configured price.
    val price = if (config.charge == CommerceCharge.FULL_PRICE) config.skus
        .firstOrNull { it.skuId == draft.skuId && it.enabled }
        ?.unitAmount?.toLong() else config.unitAmount.toLong()
    // The product is taken in Long, so it cannot wrap. For example, 1500 × 3 gives 4500. Results
    // that are negative or above Int.MAX_VALUE give null.
    return (price?.times(quantity))?.takeIf { it in 0..Int.MAX_VALUE }
}
