/*
 * Immutable holder of route, journey and day metrics; nullable fields let distance, counts and
 * timestamp be absent.
 */
package com.talvedor.lushu.android.core.network

data class NativeJourneyMetrics(
    val routeId: Int,
    val journeyId: Int,
    val dayIndex: Int,
    val available: Boolean,
    val distanceMeters: Long?,
    val distanceSource: String?,
    val trackPointCount: Int?,
    val dayCount: Int,
    val poiCount: Int,
    val guideWordCount: Int?,
    val updatedAt: String?,
    val version: String,
)
