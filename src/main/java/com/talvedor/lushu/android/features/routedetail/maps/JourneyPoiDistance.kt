/*
 * Computes a distance label for each POI along a track. First it builds cumulative haversine
 * meters at each vertex. Then it projects the points in order, each no earlier along the track
 * than the previous one, through projectOntoTrack. The first label gives the distance from the
 * start; later labels give the difference from the prior point. A single point that cannot be
 * projected empties the whole result.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.features.routedetail.formatMetricDistanceMeters
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

// 每个点的距离标签：把点「投影」到轨迹上，按游览顺序在该轨迹上数里程。
// 仅用于展示。无轨迹 / 任一点无法对到轨迹 → 返回空（不显示）。

private const val EarthRadiusMeters = 6_371_000.0
// 点离轨迹的最近距离超过此值，视为该点对不上轨迹。
private const val MaxOffRouteMeters = 5000.0
// 距离在最近距离此范围内的候选段里，取轨迹上最早的那份里程。
private const val FirstPassToleranceMeters = 200.0

/**
 * 给每个点算「距上一个点还要走多远」：出发起点那个 = 直接在轨迹上数公里；其它点 = 两相邻点在
 * 同一轨迹上的里程差。无轨迹 / 任一点无法对到轨迹 → 返回空（不显示）。
 */
fun journeyPoiDistanceLabels(points: List<RoutePoiPoint>, polyline: List<DoubleArray>): Map<String, String> {
    // Only entries with fewer than two values are dropped here; zero or non-finite coordinates are
    // kept.
    val track = polyline.filter { it.size >= 2 }
    if (track.size < 2 || points.isEmpty()) return emptyMap()
    val cumulative = DoubleArray(track.size)
    // cumulative[i] holds meters from the track start to vertex i, with cumulative[0] = 0.
    for (i in 1 until track.size) cumulative[i] = cumulative[i - 1] + haversineMeters(track[i - 1], track[i])
    // 顺序投影：每个点投到「里程不早于上一个点」的轨迹段，处理往返重复经过同一坐标。
    val traveled = mutableListOf<Double>()
    // Carries the previous point's mileage forward; projections never fall below it, so every gap
    // is zero or more.
    var minTraveled = 0.0
    points.forEach { point ->
        val at = projectOntoTrack(point, track, cumulative, minTraveled)
            ?: return emptyMap()
        minTraveled = at
        traveled += at
    }
    return points.mapIndexed { index, point ->
        val gap = if (index == 0) traveled[0] else traveled[index] - traveled[index - 1]
        // The gap in meters is truncated to a whole number before formatting.
        val text = if (index == 0) "出发 ${formatMetricDistanceMeters(gap.toLong())}km" else "距上点 ${formatMetricDistanceMeters(gap.toLong())}km"
        point.id to text
    }.toMap()
}

/**
 * 把点投到轨迹上，返回该点在轨迹上的「累计里程」。
 * 只看里程不早于 [minTraveled] 的段；在距离不超过最近距离 + [FirstPassToleranceMeters] 的段中取轨迹上最早的那份。
 */
private fun projectOntoTrack(
    point: RoutePoiPoint,
    track: List<DoubleArray>,
    cumulative: DoubleArray,
    minTraveled: Double,
): Double? {
    val candidatesDist = mutableListOf<Double>()
    val candidatesTravel = mutableListOf<Double>()
    // The floor of 0.1 keeps the later division fx / cosLat bounded near the poles.
    val cosLat = cos(Math.toRadians(point.latitude)).coerceAtLeast(0.1) // 经度×此值，与纬度同比例
    for (i in 0 until track.size - 1) {
        val ax = track[i][1] * cosLat; val ay = track[i][0]
        val bx = track[i + 1][1] * cosLat; val by = track[i + 1][0]
        val px = point.longitude * cosLat; val py = point.latitude
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // A repeated vertex, where len2 is 0, puts the foot at vertex a.
        val t = if (len2 == 0.0) 0.0 else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        val fx = ax + t * dx; val fy = ay + t * dy
        // The foot point is converted back to latitude and longitude by undoing the cosLat
        // scaling.
        val distToPoint = haversineMeters(doubleArrayOf(point.latitude, point.longitude), doubleArrayOf(fy, fx / cosLat)) // 米
        // The foot's mileage is the segment's start mileage plus the distance from vertex i to the
        // foot.
        val traveledAtFoot = cumulative[i] + haversineMeters(track[i], doubleArrayOf(fy, fx / cosLat))
        // The 1 m slack keeps a foot on the previous point's segment from being dropped by
        // rounding.
        if (traveledAtFoot + 1.0 < minTraveled) continue // 这一份早于上一个点，回头段，跳过
        candidatesDist += distToPoint
        candidatesTravel += traveledAtFoot
    }
    val bestDist = candidatesDist.minOrNull() ?: return null
    // A nearest match beyond 5 km returns null, and the caller then clears every label.
    if (bestDist > MaxOffRouteMeters) return null
    // 在最近距离容差内，取轨迹上最早的那份里程。
    val pick = (0 until candidatesDist.size).firstOrNull { candidatesDist[it] <= bestDist + FirstPassToleranceMeters }
        ?: return null
    return candidatesTravel[pick].coerceAtLeast(minTraveled)
}

/**
 * Great-circle distance on a sphere of mean Earth radius; min caps rounding above 1 so asin stays
 * defined.
 */
private fun haversineMeters(a: DoubleArray, b: DoubleArray): Double {
    val dLat = Math.toRadians(b[0] - a[0]); val dLon = Math.toRadians(b[1] - a[1])
    val lat1 = Math.toRadians(a[0]); val lat2 = Math.toRadians(b[0])
    val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
    return 2 * EarthRadiusMeters * Math.asin(min(1.0, sqrt(h)))
}
