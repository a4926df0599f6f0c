/*
 * One page of route photos with paging position and nullable total.
 */
package com.talvedor.lushu.android.features.routedetail.assets

data class RoutePhotoPage(
    val photos: List<RoutePhoto>,
    val currentPage: Int,
    val totalPages: Int,
    val totalCount: Int?,
)
