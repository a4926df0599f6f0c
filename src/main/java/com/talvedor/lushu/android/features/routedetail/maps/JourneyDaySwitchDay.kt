/*
 * Holds one journey day for a day switcher, with a mileage label derived from its distance.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.features.routedetail.formatMetricDistanceMeters

data class JourneyDaySwitchDay(
    val dayIndex: Int,
    val journeyId: String,
    val dateId: String?,
    val title: String,
    val poiCount: Int?,
    val distanceMeters: Long?,
    val durationText: String?,
    val locked: Boolean,
) {
    /**
     * Null when the distance is missing, zero or negative; otherwise the formatter's output
     * followed by " km".
     */
    val mileageText: String?
        get() = distanceMeters?.takeIf { it > 0L }
            ?.let { "${formatMetricDistanceMeters(it)} km" }
}
