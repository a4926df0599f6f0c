/*
 * Lists the benefit order states, each with a display label; BenefitOrder and the payment outcome
 * compare against these values.
 */
package com.talvedor.lushu.android.features.benefits

enum class BenefitOrderState(val label: String) {
    AWAITING_PAYMENT("待支付"),
    AWAITING_SHIPMENT("待发货"),
    SHIPPED("已发货"),
    RECEIVED("已完成"),
    AWAITING_CODE("待发码"),
    CODE_DELIVERED("已发码"),
    AWAITING_ACTIVATION("待开通"),
    ACTIVATION_COMPLETED("已开通"),
    CANCELLED("已取消"),
    AFTER_SALE("售后处理中"),
    UNKNOWN("订单状态待核对")
}
