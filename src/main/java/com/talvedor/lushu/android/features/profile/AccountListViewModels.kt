/*
 * Merges one fetched page of routes into the current state. Page 1 or below replaces the list,
 * while later pages append and drop repeated guideId entries, keeping the earlier copy.
 */
package com.talvedor.lushu.android.features.profile

internal fun myRoutesStateAfterPage(
    current: MyRoutesState,
    resultPage: AccountPage<MyRouteItem>,
    appliedKeyword: String,
): MyRoutesState {
    val mergedItems = if (resultPage.currentPage <= 1) resultPage.items else (current.items + resultPage.items).distinctBy { it.guideId }
    val totalItems = resultPage.totalItems ?: current.totalItems
    return current.copy(
        items = mergedItems,
        totalItems = totalItems,
        baselineSummary = if (appliedKeyword.isEmpty() && myRoutesSummaryKnown(mergedItems, totalItems)) {
            myRoutesSummary(mergedItems, totalItems)
        } else {
            current.baselineSummary
        },
        currentPage = resultPage.currentPage,
        totalPages = resultPage.totalPages.coerceAtLeast(resultPage.currentPage),
        loading = false,
        error = null,
    )
}
