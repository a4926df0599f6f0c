package com.talvedor.lushu.android.features.routedetail.elevation

object RouteElevationGeometry {
    /** Splits the points into solid runs; a point with breakBefore starts a new run. */
    fun segments(points: List<RouteElevationPoint>): List<List<RouteElevationPoint>> {
        val runs = mutableListOf<MutableList<RouteElevationPoint>>()
        for (point in points) {
            if (runs.isEmpty() || point.breakBefore) runs += mutableListOf(point) else runs.last() += point
        }
        return runs
    }
}

/**
 * The map position at a distance along points sorted by distance: elevation, latitude and
 * longitude are interpolated between the two neighbours and clamp to the ends. With no points the
 * position is unknown (NaN coordinates).
 */
fun elevationMapPointAt(points: List<RouteElevationPoint>, distanceKm: Double): RouteElevationPoint {
    val first = points.firstOrNull() ?: return RouteElevationPoint(distanceKm, 0.0, Double.NaN, Double.NaN, false)
    if (distanceKm <= first.distanceKm) return first.copy(breakBefore = false)
    val rightIndex = points.indexOfFirst { it.distanceKm >= distanceKm }
    if (rightIndex < 0) return points.last().copy(breakBefore = false)
    val left = points[rightIndex - 1]
    val right = points[rightIndex]
    val span = right.distanceKm - left.distanceKm
    val ratio = if (span == 0.0) 0.0 else (distanceKm - left.distanceKm) / span
    fun mix(a: Double, b: Double) = a + (b - a) * ratio
    return RouteElevationPoint(
        distanceKm = distanceKm,
        elevationM = mix(left.elevationM, right.elevationM),
        lat = mix(left.lat, right.lat),
        lng = mix(left.lng, right.lng),
        breakBefore = false,
        dayDistanceKm = left.dayDistanceKm?.let { start -> right.dayDistanceKm?.let { mix(start, it) } },
    )
}
