/*
 * Holds the paged photo list and the loading, error and offline flags that the photo wall view
 * model publishes.
 */
package com.talvedor.lushu.android.features.routedetail.assets

data class PhotoWallState(
    val photos: List<RoutePhoto> = emptyList(),
    val loading: Boolean = false,
    val currentPage: Int = 0,
    val totalPages: Int = 1,
    val totalCount: Int? = null,
    val error: String? = null,
    val isOffline: Boolean = false
) {
    /**
     * Pages are 1-based and currentPage 0 means nothing is loaded yet, so the defaults (0 < 1)
     * still allow the first page to load.
     */
    val canLoadMore: Boolean get() = currentPage < totalPages
}
