/*
 * Holds counts for a route card; version may be null.
 */
package com.talvedor.lushu.android.core.network

data class RouteCardMetrics(
    val routeId: Int,
    val distanceMeters: Int,
    val dayCount: Int,
    val poiCount: Int,
    val guideWordCount: Int,
    val version: String?,
)
