/*
 * Two order-list sections, each carrying its display title.
 */
package com.talvedor.lushu.android.features.profile

/**
 * 订单页分区：先「App 支付订单」，再「历史订单」。
 */
enum class OrdersSection(val title: String) {
    AppPay("App 支付订单"),
    History("历史订单"),
}
