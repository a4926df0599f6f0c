/*
 * UI state for the paged, filterable order list and its pending-payment check.
 */
package com.talvedor.lushu.android.features.profile

import com.talvedor.lushu.android.features.payment.WeChatPayVerification

data class OrdersState(
    val items: List<OrderItem> = emptyList(),
    val pendingPayment: WeChatPayVerification? = null,
    val pendingLoading: Boolean = false,
    val keyword: String = "",
    val filter: OrderFilter = OrderFilter.All,
    val loading: Boolean = false,
    val closingOrderId: String? = null,
    val currentPage: Int = 0,
    val totalPages: Int = 1,
    val failedPage: Int? = null,
    val error: String? = null,
    val message: String? = null,
    val isOffline: Boolean = false,
) {
    /**
     * The defaults of 0 and 1 make this true before any load, and it turns false once currentPage
     * reaches totalPages.
     */
    val canLoadMore: Boolean get() = currentPage < totalPages
}
