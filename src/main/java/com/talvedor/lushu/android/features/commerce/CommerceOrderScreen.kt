/*
 * Shows the details of one order. It reads the controller's state and keeps an order observer tied
 * to the screen's lifecycle. While a pending action is set it shows a confirmation dialog, and
 * below that it lists an error item, the order card, the action controls and any delivery content.
 * The `pendingAction` and `refundReason` states are created here and passed to the helpers, so the
 * dialog and the action list share them.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun CommerceOrderScreen(
    orderId: String,
    controller: CommerceController,
    onBack: () -> Unit,
    onPay: (String) -> Unit,
) {
    // The `State` holder itself is passed to the helpers below, while `uiState` is the value read
    // for this composition.
    val uiStateHolder = controller.state.collectAsState()
    val uiState = uiStateHolder.value
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val clipboard = LocalClipboardManager.current
    // Changing `controller`, `orderId` or `lifecycle` disposes the previous effect and runs
    // `orderObserverEffect` again with the new values.
    DisposableEffect(controller, orderId, lifecycle) { orderObserverEffect(lifecycle, controller, orderId) }
    // `remember` keeps these values across recompositions but not across a configuration change
    // that recreates the composition.
    val pendingAction = remember { mutableStateOf<CommerceAction?>(null) }
    val refundReason = remember { mutableStateOf("") }
    val currentAction = pendingAction.value
    // Stays null while no action awaits confirmation, and otherwise holds whatever
    // `controller.pendingAction` returns for that action.
    val pendingOperation = currentAction?.let(controller::pendingAction)
    // The dialog exists only while an action is pending, and both dismissing it and pressing the
    // cancel button clear the action to close it.
    if (pendingAction.value != null) {
        AlertDialog(
            onDismissRequest = { pendingAction.value = null },
            confirmButton = {
                TextButton(
                    onClick = { performOrderAction(controller, pendingAction, refundReason) },
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingAction.value = null }) {
                    Text("取消")
                }
            },
            title = {
                Text(
                    when (pendingAction.value) {
                        CommerceAction.CANCEL -> "确认取消订单"
                        CommerceAction.CONFIRM_RECEIPT -> "确认已经收到商品"
                        else -> "申请售后"
                    },
                )
            },
            text = { orderActionsSection(pendingOperation, pendingAction, refundReason) },
        )
    }
    CommercePage(
        title = "订单详情",
        onBack = onBack,
    ) {
        item {
            orderErrorItem(controller, orderId, uiStateHolder)
        }
        // Only offer order actions once the loaded order is the one this screen was opened for.
        val order = uiState.order?.takeIf {
            // Both checks must pass, so a matching order whose actions are not ready yet is hidden
            // as well.
            it.orderId == orderId && uiState.actionsReady
        }
        if (order != null) {
            item {
                CommerceOrderCard(order, orderId, uiStateHolder, onPay)
            }
            item {
                orderActions(controller, orderId, order, uiStateHolder, refundReason, pendingAction)
            }
            val delivery = uiState.delivery
                ?.takeIf { it.orderId == orderId }
            if (delivery != null) {
                item {
                    Card {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text("交付内容", style = MaterialTheme.typography.titleMedium)
                            Text(
                                delivery.content,
                                modifier = Modifier.testTag("commerce_delivery_plain_text"),
                            )
                            // Copies the delivery content as plain text to the system clipboard.
                            TextButton(onClick = { clipboard.setText(AnnotatedString(delivery.content)) }) {
                                Text("复制")
                            }
                        }
                    }
                }
            }
        }
    }
}
