/*
 * Decides whether an overview route has any part inside a map viewport: points are tested
 * directly, consecutive point pairs are clipped against the bounds, and the anchor is the last
 * fallback. Coordinates failing the range checks never match and break any pair they belong to.
 */
@file:JvmName("OverviewViewportPreviewKt")

package com.talvedor.lushu.android.features.home.map

import com.talvedor.lushu.android.core.map.MapViewportBounds

fun overviewRouteIntersects(route: OverviewRouteItem, bounds: MapViewportBounds): Boolean {
    // Explicit main segments win; otherwise the point list forms one segment, except for travel
    // type 1, which then contributes only its branches.
    val mainSegments = route.mainSegments
        ?: if (route.travelType == 1) emptyList() else listOf(route.routePoints)
    (mainSegments + route.branches).forEach { segment ->
        if (segment.any { it.insideViewport(bounds) }) return true
        // A pair whose two ends both lie outside can still cross the viewport, so each pair is
        // clipped too.
        segment.zipWithNext().forEach { (start, end) ->
            if (segmentIntersectsViewport(start, end, bounds)) return true
        }
    }
    // Without route points, the anchor is only used when no branch has any point.
    if (route.routePoints.isEmpty() && route.branches.any { it.isNotEmpty() }) return false
    // A route with points never falls back to the anchor, even when none of its points matched.
    return route.routePoints.isEmpty() && route.anchor?.insideViewport(bounds) == true
}

// A coordinate is [lat, lng]; (0, 0) counts as missing.
private fun DoubleArray.validCoordinate(): Boolean {
    if (size < 2 || !this[0].isFinite() || !this[1].isFinite()) return false
    if (this[0] !in -90.0..90.0 || this[1] !in -180.0..180.0) return false
    if (this[0] == 0.0 && this[1] == 0.0) return false
    return true
}

private fun DoubleArray.insideViewport(bounds: MapViewportBounds): Boolean {
    if (!validCoordinate()) return false
    return this[0] in bounds.minLat..bounds.maxLat && this[1] in bounds.minLng..bounds.maxLng
}

private fun segmentIntersectsViewport(
    start: DoubleArray,
    end: DoubleArray,
    bounds: MapViewportBounds,
): Boolean {
    if (!start.validCoordinate() || !end.validCoordinate()) return false
    var enter = 0.0
    var exit = 1.0
    // Clip the segment against the latitude range, then the longitude range.
    for (index in 0..1) {
        val min = if (index == 0) bounds.minLat else bounds.minLng
        val max = if (index == 0) bounds.maxLat else bounds.maxLng
        val startValue = start[index]
        val delta = end[index] - startValue
        // A pair flat on this axis either lies wholly within its range or misses.
        if (delta == 0.0) {
            if (startValue < min || startValue > max) return false
        } else {
            // Fractions of the pair inside this axis range; for example, lat 5 to 25 against
            // 10..20 gives 0.25 to 0.75.
            var near = (min - startValue) / delta
            var far = (max - startValue) / delta
            if (near > far) {
                val swap = near
                near = far
                far = swap
            }
            enter = maxOf(enter, near)
            exit = minOf(exit, far)
            // An empty overlap means a miss, while enter equal to exit, a single touching point,
            // still counts.
            if (enter > exit) return false
        }
    }
    return true
}
