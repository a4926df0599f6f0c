/*
 * Wraps a commerce order with its benefit policy, field values and benefit state, and derives
 * which user actions the order allows. Each flag combines the local state with the wrapped order's
 * own flags, and action() checks the matching flag before asking the wrapped order to build the
 * request payload.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.commerce.CommerceAction
import com.talvedor.lushu.android.features.commerce.CommerceOrder
import com.talvedor.lushu.android.features.commerce.commerceRequire
import kotlinx.serialization.json.JsonObject

data class BenefitOrder(
    val order: CommerceOrder,
    val policy: BenefitPolicy,
    val fields: Map<BenefitField, String>,
    val state: BenefitOrderState,
    val cover: String? = null,
    val createdAt: String? = null
) {
    val id: String get() = order.orderId
    val total: Long get() = order.purchase.configuration.total(order.purchase.quantity)
    /**
     * Paid needs three things: a matching payStatus, confirmed settlement, and a settled amount
     * equal to the computed total. A null settled amount never equals total, so it yields false.
     */
    val paid: Boolean
        get() = order.payStatus == "1" &&
            order.settlementConfirmed &&
            order.settledTotalAmount?.toLong() == total
    val canPay: Boolean get() = state == BenefitOrderState.AWAITING_PAYMENT && order.canPay
    val canCancel: Boolean get() = canPay
    val canReceive: Boolean get() = state == BenefitOrderState.SHIPPED && paid && order.canReceive
    val canAfterSale: Boolean
        get() = paid && state !in setOf(
            BenefitOrderState.CANCELLED,
            BenefitOrderState.AFTER_SALE,
            BenefitOrderState.UNKNOWN
        ) && order.afterSaleState in setOf("NONE", "CLOSED")
    val canReadDelivery: Boolean
        get() = paid && state in setOf(
            BenefitOrderState.CODE_DELIVERED,
            BenefitOrderState.ACTIVATION_COMPLETED
        ) && order.canReadDelivery
    val canRepurchase: Boolean
        get() = state in setOf(BenefitOrderState.CANCELLED, BenefitOrderState.RECEIVED)

    fun action(
        action: CommerceAction,
        requestId: String,
        note: String = ""
    ): JsonObject {
        // The when must cover every CommerceAction. A false flag makes commerceRequire stop the
        // call before any payload is built.
        val allowed = when (action) {
            CommerceAction.CANCEL -> canCancel
            CommerceAction.CONFIRM_RECEIPT -> canReceive
            CommerceAction.REQUEST_AFTER_SALE -> canAfterSale
        }
        commerceRequire(
            allowed,
            "当前状态不能进行该操作，请刷新订单"
        )
        return order.actionPayload(action, requestId, note)
    }

    /**
     * Keeps order details and field values out of logs and string output.
     */
    override fun toString(): String = "BenefitOrder(redacted)"
}
