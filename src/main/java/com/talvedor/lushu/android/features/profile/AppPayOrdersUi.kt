/*
 * Bundles the current AppPayOrdersState with the callbacks a view uses for section, keyword,
 * search, filter, retry, paging and cancel actions.
 */
package com.talvedor.lushu.android.features.profile

internal class AppPayOrdersUi(
    val section: OrdersSection,
    val onSelectSection: (OrdersSection) -> Unit,
    val state: AppPayOrdersState,
    val onKeywordChange: (String) -> Unit,
    val onSearch: () -> Unit,
    val onSelectFilter: (OrderFilter) -> Unit,
    val onRetry: () -> Unit,
    val onLoadNextPage: () -> Unit,
    val onCancel: (AppPayOrderItem) -> Unit,
)
