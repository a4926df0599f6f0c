/*
 * Renders one commerce order as stacked text lines inside a lazy list item, plus a pay button when
 * the order allows payment. It reads the order's purchase configuration, SKU, totals, shipping or
 * contact details and after-sale fields. Paying is handed to the caller through onPay with
 * orderKey. The button reads uiState on each recomposition, so the busy, loading and paymentBusy
 * flags both disable it and change its label.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * onPay receives orderKey, not order.orderId.
 */
@Composable
internal fun LazyItemScope.CommerceOrderCard(
    order: CommerceOrder,
    orderKey: String,
    uiState: State<CommerceUiState>,
    onPay: (String) -> Unit
) {
    Text(order.purchase.configuration.title, style = MaterialTheme.typography.titleLarge)
    order.purchase.sku?.let {
        Text("规格 ${it.name}，单价 ${commerceAmount(it.unitAmount.toLong())}")
    }
    Text(order.orderStateLabel())
    Text("订单号 ${order.orderId}")
    if (order.canPay) {
        // The button is enabled only while busy, loading and paymentBusy are all false.
        Button(
            onClick = { onPay(orderKey) },
            enabled = !uiState.value.busy &&
                !uiState.value.loading &&
                !uiState.value.paymentBusy,
            modifier = Modifier.fillMaxWidth().testTag("commerce_pay_order")
        ) {
            // The paymentBusy label wins over the charge-based labels, and every charge other than
            // FULL_PRICE gets the intention-fee wording.
            Text(
                if (uiState.value.paymentBusy) "正在准备支付…"
                else if (order.purchase.configuration.charge == CommerceCharge.FULL_PRICE) {
                    "确认货款并微信支付"
                } else {
                    "确认意向费并微信支付"
                }
            )
        }
    }
    Text("数量 ${order.purchase.quantity}")
    Text(
        when (order.purchase.configuration.charge) {
            CommerceCharge.FULL_PRICE -> "结算方式：商品全款"
            CommerceCharge.INTENTION_FEE -> "结算方式：意向费，支付不代表已结清"
            CommerceCharge.OFFLINE_SETTLEMENT -> "结算方式：线下结算"
        }
    )
    // The payment label is skipped when it matches the state label, so the same text is not shown
    // twice.
    if (order.paymentLabel != order.orderStateLabel()) {
        Text(order.paymentLabel)
    }
    // Offline settlement shows no computed total.
    if (order.purchase.configuration.charge != CommerceCharge.OFFLINE_SETTLEMENT) {
        Text(
            "${order.purchase.configuration.amountLabel()}合计 " +
                commerceAmount(order.purchase.configuration.total(order.purchase.quantity))
        )
    }
    // Confirmation status matters only for charges that are not full price.
    if (order.purchase.configuration.charge != CommerceCharge.FULL_PRICE) {
        Text(if (order.settlementConfirmed) "已确认结算" else "尚未确认结算")
    }
    // A full-price order counts as paid only when payStatus is "1", settlement is confirmed and
    // the settled amount equals the configured total. For example, a configured total of 5000
    // against a settled 4900 shows the pending record label.
    order.settledTotalAmount?.let { settledTotalAmount ->
        val paidFullPrice = order.purchase.configuration.charge == CommerceCharge.FULL_PRICE &&
            order.payStatus == "1" &&
            order.settlementConfirmed &&
            settledTotalAmount == order.purchase.configuration.total(order.purchase.quantity)
        val settlementLabel = when {
            order.purchase.configuration.charge == CommerceCharge.FULL_PRICE && paidFullPrice ->
                "实付金额"
            order.purchase.configuration.charge == CommerceCharge.FULL_PRICE -> "订单记录金额（待确认）"
            order.settlementConfirmed -> "确认结算总额"
            else -> "记录结算金额（未确认）"
        }
        Text("$settlementLabel ${commerceAmount(settledTotalAmount)}")
    }
    when (order.purchase.configuration.kind) {
        CommerceKind.PHYSICAL -> {
            order.purchase.shipping?.let {
                Text(
                    "收货地址 ${it.receiverName} ${it.receiverPhone}\n" +
                        it.province + it.city + it.district + it.addressDetail
                )
            }
            // A carrier is required for this line, and a null tracking number prints as empty.
            order.carrier?.let { Text("物流 $it ${order.trackingNumber.orEmpty()}") }
        }
        else -> {
            Text("联系人 ${order.purchase.contactName} ${order.purchase.contactPhone}")
            if (order.purchase.configuration.kind == CommerceKind.RESERVATION_SERVICE) {
                if (order.purchase.appointmentRequest.isNotBlank()) {
                    Text("预约需求 ${order.purchase.appointmentRequest}")
                }
                // A blank reservation detail is dropped, like a blank appointment request.
                order.reservationDetail?.takeIf(String::isNotBlank)?.let { reservationDetail ->
                    Text("预约说明 $reservationDetail")
                }
            }
        }
    }
    order.afterSaleRequest?.let { Text("售后申请 $it") }
    order.afterSaleReply?.let { Text("售后答复 $it") }
    // An OPEN after-sale case shows a notice.
    if (order.afterSaleState == "OPEN") {
        Text("售后处理中，暂不展示交付内容")
    }
    // Any after-sale state outside the known set asks the user to refresh
    if (order.afterSaleState !in setOf("NONE", "OPEN", "CLOSED")) {
        Text("售后状态待确认，请刷新订单")
    }
}
