/*
 * Fills in unrouted stops for pending days from a detailed trip plan when the overview does not
 * have them. needsDetail tells whether any day qualifies. merge copies matching detail stops onto
 * each qualifying day and leaves every other day untouched.
 */
package com.talvedor.lushu.android.features.tripplans

import kotlin.math.abs

internal object TripPlanOverviewPendingFallback {
    fun needsDetail(overview: TripPlanOverview): Boolean {
        return overview.days.any { day ->
            !day.isReady && day.unroutedStops.isEmpty() && (day.stopCount ?: 0) > 0
        }
    }

    fun merge(overview: TripPlanOverview, detail: TripPlanItem): TripPlanOverview {
        // Returns the input overview unchanged when no day qualifies.
        if (!needsDetail(overview)) return overview
        // Detail days are matched to overview days by id, and with duplicate ids the last one
        // wins.
        val detailByDay = detail.days.associateBy { it.id }
        val nextDays = overview.days.map { day ->
            if (day.isReady || day.unroutedStops.isNotEmpty() || (day.stopCount ?: 0) <= 0) {
                return@map day
            }
            // Keeps only stops whose status is planned or go in any letter case, and drops each
            // stop that has no valid coordinate pair.
            val stops = detailByDay[day.id]
                ?.stops
                .orEmpty()
                .filter { stop ->
                    stop.status.equals("planned", ignoreCase = true) || stop.status.equals("go", ignoreCase = true)
                }
                .mapNotNull { stop ->
                    // GCJ coordinates take precedence over the raw ones when both are usable.
                    val coordinate = sequenceOf(
                        stop.gcjLatitude?.let { latitude -> stop.gcjLongitude?.let { longitude -> latitude to longitude } },
                        stop.latitude?.let { latitude -> stop.longitude?.let { longitude -> latitude to longitude } },
                    )
                        .filterNotNull()
                        .firstOrNull { (latitude, longitude) -> latitude.isValidCoordinate(longitude) }
                        ?: return@mapNotNull null
                    UnroutedStop(
                        stopId = stop.id,
                        dayId = day.id,
                        title = stop.title,
                        longitude = coordinate.second,
                        latitude = coordinate.first,
                        sortOrder = stop.sortOrder,
                        navigationEnabled = stop.navigationEnabled,
                    )
                }
                .sortedWith(compareBy<UnroutedStop>({ it.sortOrder }, { it.stopId }))
            // A qualifying day whose detail yields no usable stops stays as it was.
            if (stops.isEmpty()) {
                day
            } else {
                // An existing center is kept. Otherwise the center is the middle of the stops'
                // bounding box, so latitudes 30 and 32 give 31.
                day.copy(
                    unroutedStops = stops,
                    center = day.center ?: doubleArrayOf(
                        (stops.minOf { it.latitude } + stops.maxOf { it.latitude }) / 2,
                        (stops.minOf { it.longitude } + stops.maxOf { it.longitude }) / 2,
                    ),
                )
            }
        }
        return overview.copy(days = nextDays)
    }

    /**
     * The MAX_VALUE checks reject NaN and infinities, and the ranges bound latitude and longitude.
     * The exact origin 0,0 is also rejected.
     */
    private fun Double.isValidCoordinate(other: Double): Boolean {
        return abs(this) <= Double.MAX_VALUE &&
            abs(other) <= Double.MAX_VALUE &&
            this in -90.0..90.0 &&
            other in -180.0..180.0 &&
            (this != 0.0 || other != 0.0)
    }
}
