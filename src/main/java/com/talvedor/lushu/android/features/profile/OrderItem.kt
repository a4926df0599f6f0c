/*
 * Display data for one order, with flags derived from its status, product type and order id.
 */
package com.talvedor.lushu.android.features.profile

import com.talvedor.lushu.android.features.payment.isWeChatAppOrder

/** 一条订单的展示数据。 */
data class OrderItem(
    val orderId: String,
    val productId: Int?,
    val productType: String,
    val productTypeText: String,
    val description: String,
    val amountText: String,
    val updatedAt: String,
    val status: Int?,
    val statusText: String,
) {
    val isPending: Boolean get() = status == 0
    /**
     * True only for status 0, a product type that orderProductTypeText maps to non-null, and an id
     * that isWeChatAppOrder accepts.
     */
    val isAppPaymentPending: Boolean
        get() = isPending && orderProductTypeText(productType) != null && isWeChatAppOrder(orderId)
}
