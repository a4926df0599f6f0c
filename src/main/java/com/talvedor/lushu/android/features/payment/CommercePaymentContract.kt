/*
 * Builds the payment request for a commerce order, checks that a returned WeChat Pay verification
 * belongs to that order, tells whether such a payment is settled, and shows a confirmation dialog.
 * The productType literal "04" appears in the request and in both verification checks, so they
 * must change together.
 */
package com.talvedor.lushu.android.features.payment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvedor.lushu.android.features.commerce.CommerceCharge
import com.talvedor.lushu.android.features.commerce.CommerceOrder
import com.talvedor.lushu.android.features.commerce.commerceAmount
import com.talvedor.lushu.android.features.commerce.commerceRequestIdValid
import com.talvedor.lushu.android.features.commerce.commerceRequire
import com.talvedor.lushu.android.features.commerce.isCommerceOrderId

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun commercePaymentRequest(
    order: CommerceOrder,
    requestId: String
): JsonObject = buildJsonObject {
    // The guard runs first inside the builder, so a non-payable order or invalid requestId goes
    // through commerceRequire before any field is written.
    commerceRequire(order.canPay && commerceRequestIdValid(requestId), "订单状态已变化，请刷新后确认付款")
    put("requestId", requestId)
    put("productType", "04")
    put("productId", order.orderId)
    put("quantity", 1)
}

/**
 * Every condition must hold. For example, with a purchase quantity of 3 the verification must
 * report quantity 3 and a totalAmountFen equal to configuration.total(3). The charge must also be
 * INTENTION_FEE or FULL_PRICE.
 */
internal fun requireCommercePaymentBinding(
    verification: WeChatPayVerification,
    order: CommerceOrder
) {
    // The verified payment must point at this very order, with matching quantity and amount.
    val valid = verification.productType == "04" &&
        verification.productId == order.orderId && isCommerceOrderId(order.orderId) &&
        order.purchase.configuration.charge in setOf(
            CommerceCharge.INTENTION_FEE,
            CommerceCharge.FULL_PRICE
        ) && verification.quantity == order.purchase.quantity &&
        verification.totalAmountFen == order.purchase.configuration.total(order.purchase.quantity)
    commerceRequire(valid, "支付信息与本人订单未能对应，请勿付款，刷新后重试")
}

/**
 * A null productId returns false before isCommerceOrderId runs, and the smart cast lets that call
 * take the id as non-null.
 */
internal fun WeChatPayVerification.isCommercePayment(): Boolean =
    productType == "04" && productId != null && isCommerceOrderId(productId)

/**
 * This is true only for a commerce payment where one of the two commerce confirmations is set,
 * status is PAID and fulfillmentStatus is "SUCCEEDED" in any letter case.
 */
internal val WeChatPayVerification.commercePaymentSettled: Boolean
    get() = isCommercePayment() && (commerceIntentionConfirmed || commerceFullPriceConfirmed) &&
        status == WeChatPayOrderStatus.PAID &&
        fulfillmentStatus.equals("SUCCEEDED", ignoreCase = true)

@Composable
internal fun CommercePaymentConfirmationDialog(
    confirmation: CommercePaymentConfirmation,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onConfirm, Modifier.heightIn(min = 44.dp)) { Text("确认并支付") }
        },
        dismissButton = {
            TextButton(onDismiss, Modifier.heightIn(min = 44.dp)) { Text("暂不支付") }
        },
        title = {
            Text(
                if (confirmation.order.purchase.configuration.charge == CommerceCharge.FULL_PRICE) {
                    "确认商品货款"
                } else {
                    "确认意向费"
                }
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(confirmation.order.purchase.configuration.title)
                Text("购买数量 ${confirmation.order.purchase.quantity}")
                confirmation.order.purchase.sku?.let { Text("规格 ${it.name}") }
                // FULL_PRICE picks the goods-payment wording for both the title and the amount
                // label, and every other charge gets the intention-fee wording.
                val finalCharge =
                    confirmation.order.purchase.configuration.charge == CommerceCharge.FULL_PRICE
                val label = if (finalCharge) "货款" else "意向费"
                val total = confirmation.verification.totalAmountFen
                // The amount shown is the verified totalAmountFen, not the order's own total, and
                // requireNotNull throws during composition if it is null.
                Text("本次$label ${commerceAmount(requireNotNull(total))}")
                Text(confirmation.order.purchase.configuration.chargeHint)
            }
        }
    )
}
