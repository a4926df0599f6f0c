/*
 * Screen state for the app-pay order list. Starting at page 0 of 1 makes canLoadMore true before
 * the first load, and appPayStateAfterPage resets loading and failedPage after each page.
 */
package com.talvedor.lushu.android.features.profile

internal data class AppPayOrdersState(
    val items: List<AppPayOrderItem> = emptyList(),
    val keyword: String = "",
    val appliedKeyword: String = "",
    val filter: OrderFilter = OrderFilter.All,
    val loading: Boolean = false,
    val currentPage: Int = 0,
    val totalPages: Int = 1,
    val failedPage: Int? = null,
    val error: String? = null,
    val isOffline: Boolean = false,
) {
    // 当前页小于总页数时还可加载下一页。
    val canLoadMore: Boolean
        get() = currentPage < totalPages
}
