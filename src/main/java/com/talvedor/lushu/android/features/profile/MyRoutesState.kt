/*
 * Immutable state for a paged, keyword-searchable route list; its view model replaces it wholesale
 * through copy.
 */
package com.talvedor.lushu.android.features.profile

data class MyRoutesState(
    val items: List<MyRouteItem> = emptyList(),
    val membership: ProfileMembership? = null,
    val totalItems: Int? = null,
    val keyword: String = "",
    val appliedKeyword: String = "",
    val baselineSummary: MyRoutesSummary? = null,
    val loading: Boolean = false,
    val currentPage: Int = 0,
    val totalPages: Int = 1,
    val failedPage: Int? = null,
    val error: String? = null,
    val isOffline: Boolean = false
) {
    /**
     * True in the default state (0 < 1), so page one can be requested before any load.
     */
    val canLoadMore: Boolean
        get() = currentPage < totalPages
}
