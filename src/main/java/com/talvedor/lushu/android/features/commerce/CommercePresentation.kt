/*
 * Gives each CommerceKind fixed Chinese labels for the entry, checkout, terms, submit and
 * buy-again actions, and derives one display status for a CommerceOrder. The order label checks
 * the after-sale state first, then payStatus. For payStatus "0" or "1" it then runs an ordered
 * chain of rules over state, settlement confirmation, charge type and kind. Any combination the
 * chain does not accept ends in a to-be-confirmed label.
 */
package com.talvedor.lushu.android.features.commerce

val CommerceKind.entryLabel: String
    get() = when (this) {
        CommerceKind.PHYSICAL -> "立即购买"
        CommerceKind.CARD_ACTIVATION -> "办理卡券"
        CommerceKind.RESERVATION_SERVICE -> "预约服务"
    }

val CommerceKind.checkoutTitle: String
    get() = when (this) {
        CommerceKind.PHYSICAL -> "确认订单"
        CommerceKind.CARD_ACTIVATION -> "办理卡券"
        CommerceKind.RESERVATION_SERVICE -> "预约服务"
    }

val CommerceKind.termsTitle: String
    get() = when (this) {
        CommerceKind.PHYSICAL -> "购买须知"
        CommerceKind.CARD_ACTIVATION -> "办理须知"
        CommerceKind.RESERVATION_SERVICE -> "预约须知"
    }

val CommerceKind.submitLabel: String
    get() = when (this) {
        CommerceKind.PHYSICAL -> "提交订单"
        CommerceKind.CARD_ACTIVATION -> "提交申请"
        CommerceKind.RESERVATION_SERVICE -> "提交预约"
    }

val CommerceKind.buyAgainLabel: String
    get() = when (this) {
        CommerceKind.PHYSICAL -> "再买一单"
        CommerceKind.CARD_ACTIVATION -> "再办理一份"
        CommerceKind.RESERVATION_SERVICE -> "再次预约"
    }

fun CommerceOrder.orderStateLabel(): String {
    if (afterSaleState == "OPEN") return "售后处理中"
    // Any after-sale value other than NONE or CLOSED, including an unknown string, stops here, so
    // payment rules only run once after-sale is NONE or CLOSED.
    if (afterSaleState !in setOf("NONE", "CLOSED")) return "售后状态待确认"
    return when (payStatus) {
        "2" -> "支付失败"
        "3" -> "支付已取消"
        "5" -> "已退款"
        "0", "1" -> when {
            // Cancellation wins over every charge and settlement rule below.
            state == CommerceState.CANCELLED -> "已取消"
            purchase.configuration.charge == CommerceCharge.FULL_PRICE &&
                state == CommerceState.WAITING && payStatus == "0" && !settlementConfirmed -> "待付款"
            // Any FULL_PRICE order not caught above must have payStatus "1", confirmed settlement,
            // settledTotalAmount equal to total(quantity), and state READY, SHIPPED or RECEIVED. A
            // settled total that differs by any amount lands here.
            purchase.configuration.charge == CommerceCharge.FULL_PRICE &&
                (payStatus != "1" || !settlementConfirmed || settledTotalAmount != purchase.configuration.total(purchase.quantity) ||
                    state !in setOf(CommerceState.READY, CommerceState.SHIPPED, CommerceState.RECEIVED)) ->
                "订单状态待确认"
            state == CommerceState.WAITING && !settlementConfirmed && payStatus == "0" &&
                purchase.configuration.charge != CommerceCharge.OFFLINE_SETTLEMENT -> "待付款"
            // This also catches unsettled WAITING orders with OFFLINE_SETTLEMENT, or with
            // payStatus "1", which the rule above skips.
            state == CommerceState.WAITING && !settlementConfirmed -> "待结算"
            // Once settled, a WAITING order without payStatus "1" is accepted only for
            // OFFLINE_SETTLEMENT.
            state == CommerceState.WAITING &&
                purchase.configuration.charge != CommerceCharge.OFFLINE_SETTLEMENT && payStatus != "1" ->
                "订单状态待确认"
            state == CommerceState.WAITING -> "待处理"
            (purchase.configuration.charge != CommerceCharge.OFFLINE_SETTLEMENT && payStatus != "1") ||
                !settlementConfirmed -> "订单状态待确认"
            else -> when (purchase.configuration.kind) {
                // By here settlement is confirmed and, unless charge is OFFLINE_SETTLEMENT,
                // payStatus is "1". A state that does not belong to the kind falls back to
                // to-be-confirmed.
                CommerceKind.PHYSICAL -> when (state) {
                    CommerceState.READY -> "待发货"
                    CommerceState.SHIPPED -> "已发货，待收货"
                    CommerceState.RECEIVED -> "已收货"
                    else -> "订单状态待确认"
                }
                CommerceKind.CARD_ACTIVATION -> when (state) {
                    CommerceState.READY -> "待发放"
                    CommerceState.CARD_DELIVERED -> "已发放"
                    CommerceState.ACTIVATED -> "已激活"
                    else -> "订单状态待确认"
                }
                CommerceKind.RESERVATION_SERVICE -> when (state) {
                    CommerceState.READY -> "待确认预约"
                    CommerceState.RESERVED -> "预约已确认，待使用"
                    CommerceState.REDEEMED -> "已核销"
                    else -> "订单状态待确认"
                }
            }
        }
        else -> "支付状态待确认"
    }
}
