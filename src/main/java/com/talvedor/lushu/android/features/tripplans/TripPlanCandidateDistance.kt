/*
 * Measures straight-line distances from a candidate coordinate to trip plan stops, and builds
 * short Chinese distance labels from them. Missing coordinates or exactly 0,0 give null, and stops
 * whose status is skipped or backup, or that lack coordinates, are left out. suggestInsertion
 * picks the nearest such stop, and candidateMapDistanceText turns that result into map text.
 * reorderForInsertion moves a just-added stop to sit after a given stop, and searchBiasCenter
 * averages stop coordinates.
 */
package com.talvedor.lushu.android.features.tripplans

import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

fun nearestStopDistanceMeters(
    latitude: Double?,
    longitude: Double?,
    stops: List<TripPlanPolyline.Stop>,
): Double? {
    val lat = latitude ?: return null
    val lng = longitude ?: return null
    // A point at exactly 0,0 is treated as unset, so it yields no distance.
    if (lat == 0.0 && lng == 0.0) return null
    val active = stops.filter { stop ->
        val status = stop.stopStatus?.lowercase()
        // Status is lowercased, so "Skipped" is excluded too; a null status is kept. The
        // hasCoordinate check is what makes the later !! safe.
        status !in setOf("skipped", "backup") && stop.hasCoordinate
    }
    if (active.isEmpty()) return null
    return active.minOf { stop ->
        haversineMeters(lat, lng, stop.latitude!!, stop.longitude!!)
    }
}

fun nearestStopLabel(meters: Double): String {
    // The floor keeps tiny distances from reading as zero: 40 m shows as 0.1 km, not 0.0 km.
    val km = (meters / 1000.0).coerceAtLeast(0.1)
    return "距最近站点约 ${"%.1f".format(Locale.CHINA, km)} km（直线）"
}

fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val earthR = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(dLon / 2) * sin(dLon / 2)
    // Clamping sqrt(a) to 1 stops rounding error from pushing asin out of its domain, which would
    // give NaN for nearly opposite points.
    val c = 2 * asin(minOf(1.0, sqrt(a)))
    return earthR * c
}

fun suggestInsertion(
    latitude: Double?,
    longitude: Double?,
    orderedStops: List<TripPlanPolyline.Stop>,
): TripPlanInsertSuggestion? {
    val lat = latitude ?: return null
    val lng = longitude ?: return null
    if (lat == 0.0 && lng == 0.0) return null
    // withIndex runs before the filter, so afterIndex is a position in the full
    // orderedStops, including skipped and backup stops.
    val active = orderedStops.withIndex().filter { (_, stop) ->
        val status = stop.stopStatus?.lowercase()
        status !in setOf("skipped", "backup") && stop.hasCoordinate
    }
    if (active.isEmpty()) return null
    val nearest = active.minBy { (_, stop) ->
        haversineMeters(lat, lng, stop.latitude!!, stop.longitude!!)
    }
    return TripPlanInsertSuggestion(
        nearestStopId = nearest.value.id,
        nearestTitle = nearest.value.title,
        afterIndex = nearest.index,
        meters = haversineMeters(lat, lng, nearest.value.latitude!!, nearest.value.longitude!!),
    )
}

/** 候选到已保存点的直线距离，供候选地图气泡短文案。 */
fun insertDistanceText(meters: Double): String {
    val km = meters / 1000.0
    // At 1 km or more, the value is rounded to a whole km: 2500 m becomes 3km and 1499 m becomes
    // 1km.
    return if (km >= 1.0) {
        "${km.roundToLong()}km"
    } else {
        "${"%.1f".format(Locale.CHINA, km.coerceAtLeast(0.1))}km"
    }
}

fun candidateMapDistanceText(suggestion: TripPlanInsertSuggestion?): String {
    if (suggestion == null) return ""
    val name = suggestion.nearestTitle.trim().ifBlank { "现有点" }
    // take(8) counts UTF-16 chars, so a 10-character title becomes its first 8 plus an ellipsis.
    val shortName = if (name.length > 8) "${name.take(8)}…" else name
    return "距$shortName ${insertDistanceText(suggestion.meters)}（直线）"
}

/**
 * 将刚插入的站点移到“最近点之后”；顺序没有变化时返回 null。
 */
fun reorderForInsertion(
    stopsAfterAdd: List<TripPlanPolyline.Stop>,
    newStopId: String,
    afterStopId: String,
): List<TripPlanPolyline.Stop>? {
    val inserted = stopsAfterAdd.firstOrNull { it.id == newStopId } ?: return null
    val withoutInserted = stopsAfterAdd.filterNot { it.id == newStopId }
    // Gives null when afterStopId is absent, including when it equals newStopId, which was just
    // removed.
    val insertAt = withoutInserted.indexOfFirst { it.id == afterStopId }
        .takeIf { it != -1 } ?: return null
    val reordered = withoutInserted.toMutableList().apply {
        add(insertAt + 1, inserted)
    }
    // Gives null when the id order is unchanged, for example when the new stop already follows
    // afterStopId.
    return reordered.takeIf { list ->
        list.map { it.id } != stopsAfterAdd.map { it.id }
    }
}

/** 搜索偏向中心：有效站点的平均坐标，没有时退回所有有坐标站点的平均坐标。 */
fun searchBiasCenter(stops: List<TripPlanPolyline.Stop>): DoubleArray? {
    val active = stops.filter { it.hasCoordinate }.filter { stop ->
        val status = stop.stopStatus?.lowercase()
        status !in setOf("skipped", "backup")
    }.ifEmpty { stops.filter { it.hasCoordinate } }
    if (active.isEmpty()) return null
    val lat = active.map { it.latitude!! }.average()
    val lng = active.map { it.longitude!! }.average()
    return doubleArrayOf(lat, lng)
}
