/*
 * Turns a day's route legs into per-stop display data. byDestination keeps only legs that join
 * consecutive navigable stops and keys them by destination stop id. endpointBadges takes that map
 * and marks stops only when every consecutive pair has its leg. Both use routeStops for the same
 * filtering and order, so their keys line up. label formats one leg's distance and duration.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.features.tripplans.TripPlanPolyline.RouteLeg
import java.util.Locale
import kotlin.math.roundToInt

internal object TripPlanLegPresentation {
    /** 只保留连接相邻两站的路段，按终点站 id 归组；同一终点有多段时丢弃。 */
    fun byDestination(
        day: TripPlanDayItem,
        legs: List<RouteLeg>
    ): Map<String, RouteLeg> {
        // The status check ignores case. Without legs there is nothing to match.
        if (!day.routeStatus.equals("ready", ignoreCase = true) || legs.isEmpty()) return emptyMap()

        val routeStops = routeStops(day)
        // Stops A, B, C give the pairs {(A,B), (B,C)}, so a leg from A to C is dropped.
        val expectedPairs = routeStops.zipWithNext { from, to -> from.id to to.id }.toSet()
        return legs
            .filter { (it.fromStopId to it.toStopId) in expectedPairs }
            .groupBy { it.toStopId }
            .mapNotNull { (destinationId, candidates) ->
                candidates.singleOrNull()
                    ?.let { destinationId to it }
            }
            .toMap()
    }

    /** 每段都齐全且首尾相接时，给起点、途经站、终点标角标；否则不标。 */
    fun endpointBadges(
        day: TripPlanDayItem,
        legsByDestination: Map<String, RouteLeg>
    ): Map<String, String> {
        val routeStops = routeStops(day)
        if (!day.routeStatus.equals("ready", ignoreCase = true) ||
            routeStops.size < 2 ||
            legsByDestination.size != routeStops.size - 1
        ) {
            return emptyMap()
        }

        // The map may come from anywhere, so each leg into a stop must also start at the stop
        // before it.
        val hasConnectedLegs = routeStops.zipWithNext().all { (from, to) ->
            legsByDestination[to.id]?.fromStopId == from.id
        }
        if (!hasConnectedLegs) return emptyMap()

        return buildMap {
            put(routeStops.first().id, "起")
            // Middle stops are numbered from 1: stops A, B, C, D give A "起", B "1", C "2", D "终".
            routeStops.drop(1).dropLast(1).forEachIndexed { index, stop ->
                put(stop.id, (index + 1).toString())
            }
            put(routeStops.last().id, "终")
        }
    }

    fun label(leg: RouteLeg): String {
        val distanceKilometers = leg.distanceMeters / 1000.0
        // Under 100 m the text is "<0.1", which avoids a rounded "0".
        val distanceText = if (distanceKilometers < 0.1) {
            "<0.1"
        } else {
            // Trailing zeros and the dot are trimmed, so 2.0 km reads "2" and 12.5 km stays
            // "12.5".
            String.format(Locale.CHINA, "%.1f", distanceKilometers)
                .trimEnd('0')
                .trimEnd('.')
        }
        // Rounds to the nearest minute with a floor of 1, so 20 s shows as 1 minute.
        val minutes = maxOf(1, (leg.durationSeconds / 60.0).roundToInt())
        val durationText = if (minutes >= 60) {
            // 135 minutes gives "2小时15分" and 120 minutes gives "2小时".
            val hours = minutes / 60
            val remainingMinutes = minutes % 60
            if (remainingMinutes == 0) "${hours}小时" else "${hours}小时${remainingMinutes}分"
        } else {
            "${minutes}分钟"
        }
        return "上一站到这里 · 约${distanceText}公里 · $durationText"
    }

    /**
     * A stop counts only if it is planned, has navigation enabled and has both coordinates, taking
     * GCJ first and then raw values. Sorting by sortOrder and then by id keeps ties in a fixed
     * order.
     */
    private fun routeStops(day: TripPlanDayItem): List<TripPlanStopItem> = day.stops
        .asSequence()
        .filter { it.status.equals("planned", ignoreCase = true) && it.navigationEnabled }
        .filter { (it.gcjLatitude ?: it.latitude) != null && (it.gcjLongitude ?: it.longitude) != null }
        .sortedWith(compareBy<TripPlanStopItem> { it.sortOrder }.thenBy { it.id })
        .toList()
}

fun tripPlanDistanceKmText(distanceMeters: Double): String {
    val km = distanceMeters / 1000.0
    // Whole kilometres return with no decimal, so 3000 m gives "3".
    if (km % 1.0 == 0.0) return km.roundToInt().toString()
    return String.format(Locale.CHINA, "", km).trimEnd('0').trimEnd(*charArrayOf())
}

fun tripPlanDurationHourText(durationSeconds: Double): String {
    val hours = durationSeconds / 3600.0
    // Whole hours return with no decimal, so 7200 s gives "2".
    if (hours % 1.0 == 0.0) return "${hours.roundToInt()}"
    return String.format(Locale.CHINA, "", hours).trimEnd('0').trimEnd(*charArrayOf()) + ""
}
