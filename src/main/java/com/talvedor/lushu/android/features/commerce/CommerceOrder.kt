/*
 * Holds one commerce order and derives from its payment code, state, charge and kind a payment
 * label and the actions the user may take. The can* flags share the actionable gate: a known
 * state, a payment code of "0" or "1" and no open after-sale. actionPayload checks the matching
 * flag before building the JSON request body.
 */
package com.talvedor.lushu.android.features.commerce

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class CommerceOrder(
    val orderId: String,
    val revision: String,
    val purchase: CommercePurchase,
    val payStatus: String,
    val settlementConfirmed: Boolean,
    val state: CommerceState,
    val carrier: String?,
    val trackingNumber: String?,
    val reservationDetail: String?,
    val deliveryAvailable: Boolean,
    val settledTotalAmount: Long?,
    val afterSaleState: String,
    val afterSaleRequest: String?,
    val afterSaleReply: String?
) {
    /**
     * Returns a fixed text, so logs and string templates never print order fields.
     */
    override fun toString(): String = "CommerceOrder(redacted)"

    /**
     * Codes "0" and "1" are worded by charge type. Code "5" picks its label only by whether the
     * charge is FULL_PRICE. Any other code, such as "4", falls to the pending label.
     */
    val paymentLabel: String
        get() = when (payStatus) {
            "0" -> when (purchase.configuration.charge) {
                CommerceCharge.INTENTION_FEE -> "尚未支付意向费"
                CommerceCharge.FULL_PRICE -> "尚未支付货款"
                CommerceCharge.OFFLINE_SETTLEMENT -> "线下结算，无需在 App 支付"
            }
            "1" -> when (purchase.configuration.charge) {
                CommerceCharge.INTENTION_FEE -> "意向费已支付"
                CommerceCharge.FULL_PRICE -> "货款已支付"
                CommerceCharge.OFFLINE_SETTLEMENT -> "线下结算，无需在 App 支付"
            }
            "2" -> "支付失败"
            "3" -> "支付已取消"
            "5" -> if (purchase.configuration.charge == CommerceCharge.FULL_PRICE) {
                "货款已退款"
            } else {
                "意向费已退款"
            }
            else -> "支付状态待确认"
        }

    /**
     * Codes "2", "3", "5" and unlisted ones make this false, which turns off every flag below.
     */
    private val paymentKnown: Boolean get() = payStatus in setOf("0", "1")
    private val actionable: Boolean
        get() = state != CommerceState.UNKNOWN && paymentKnown && afterSaleState in setOf("NONE", "CLOSED")

    /**
     * OFFLINE_SETTLEMENT charges never get a pay action.
     */
    val canPay: Boolean
        get() = actionable &&
            state == CommerceState.WAITING &&
            payStatus == "0" &&
            !settlementConfirmed &&
            purchase.configuration.charge in setOf(
                CommerceCharge.INTENTION_FEE,
                CommerceCharge.FULL_PRICE
            )

    val canCancel: Boolean
        get() = actionable &&
            state == CommerceState.WAITING &&
            payStatus == "0" &&
            !settlementConfirmed

    /**
     * OFFLINE_SETTLEMENT counts as paid here, while other charges need payStatus "1". Example: a
     * shipped, confirmed physical FULL_PRICE order with payStatus "0" gives false.
     */
    val canReceive: Boolean
        get() = actionable &&
            state == CommerceState.SHIPPED &&
            settlementConfirmed &&
            purchase.configuration.kind == CommerceKind.PHYSICAL &&
            (purchase.configuration.charge == CommerceCharge.OFFLINE_SETTLEMENT ||
                payStatus == "1")

    val canAfterSale: Boolean
        get() = actionable && state != CommerceState.CANCELLED

    /**
     * Repeats the actionable checks inline except the UNKNOWN test, which the listed states
     * already exclude. It applies only to non-physical kinds.
     */
    val canReadDelivery: Boolean
        get() = deliveryAvailable &&
            paymentKnown &&
            settlementConfirmed &&
            afterSaleState in setOf("NONE", "CLOSED") &&
            state in setOf(
                CommerceState.CARD_DELIVERED,
                CommerceState.ACTIVATED,
                CommerceState.RESERVED,
                CommerceState.REDEEMED
            ) &&
            purchase.configuration.kind != CommerceKind.PHYSICAL &&
            (purchase.configuration.charge == CommerceCharge.OFFLINE_SETTLEMENT ||
                payStatus == "1")

    fun actionPayload(
        action: CommerceAction,
        requestId: String,
        note: String = ""
    ): JsonObject {
        // The flag matching the action must hold before any body is built.
        commerceRequire(
            when (action) {
                CommerceAction.CANCEL -> canCancel
                CommerceAction.CONFIRM_RECEIPT -> canReceive
                CommerceAction.REQUEST_AFTER_SALE -> canAfterSale
            },
            "当前状态不能进行该操作，请刷新订单"
        )
        commerceRequire(commerceRequestIdValid(requestId))
        return buildJsonObject {
            // Sends the caller's request id with the revision this order was loaded with.
            put("requestId", requestId)
            put("revision", revision)
            put("action", action.name)
            // Only after-sale requests carry a note, passed through commerceText with a 500 limit.
            // Other actions drop the note.
            if (action == CommerceAction.REQUEST_AFTER_SALE) {
                put("note", commerceText(note, 500))
            }
        }
    }
}
