/*
 * Holds one route's metrics as an immutable value; distance, track-point and word counts may be
 * null, other counts never.
 */
package com.talvedor.lushu.android.core.network

data class NativeRouteMetrics(
    val routeId: Int,
    val available: Boolean,
    val distanceMeters: Long?,
    val distanceSource: String?,
    val trackPointCount: Int?,
    val dayCount: Int,
    val poiCount: Int,
    val photoCount: Int,
    val guideWordCount: Int?,
    val updatedAt: String?,
    val version: String,
)
