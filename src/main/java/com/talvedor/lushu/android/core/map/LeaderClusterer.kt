/*
 * Groups screen-projected points into leader clusters and adds small helpers for map annotations
 * and viewport bounds. clusterByLeader walks the points once in input order and tests each point
 * against existing leaders in the order they were created. The leaders and their member lists are
 * parallel lists that share an index. expandedViewportBox builds a padded [minLat, maxLat, minLng,
 * maxLng] array, which insideViewportBox then checks points against.
 */
package com.talvedor.lushu.android.core.map

/**
 * 按屏幕像素欧氏距离、依输入顺序做引领聚类：
 * 每个点并入第一个距离小于阈值的 leader，否则自成新的 leader。
 */
fun <T> clusterByLeader(
    points: List<LeaderClusterPoint<T>>,
    minimumCenterDistancePx: Float,
): List<LeaderCluster<T>> {
    // Throws IllegalArgumentException for NaN, infinite, zero or negative distances before doing
    // any work.
    require(minimumCenterDistancePx.isFinite() && minimumCenterDistancePx > 0f)
    if (points.isEmpty()) return emptyList()

    // Comparing squared distances with the squared threshold avoids a square root for each pair.
    val threshold = minimumCenterDistancePx * minimumCenterDistancePx
    val leaders = mutableListOf<LeaderClusterPoint<T>>()
    val members = mutableListOf<MutableList<T>>()

    for (point in points) {
        val leaderIndex = leaders.indexOfFirst { leader ->
            val dx = point.x - leader.x
            val dy = point.y - leader.y
            // 严格小于阈值才并入
            dx * dx + dy * dy < threshold
        }
        if (leaderIndex >= 0) {
            members[leaderIndex].add(point.value)
        } else {
            // A new leader's own value becomes the first member of its cluster.
            leaders += point
            members += mutableListOf(point.value)
        }
    }

    return leaders.indices.map { index ->
        LeaderCluster(leader = leaders[index].value, members = members[index])
    }
}

/** 标注有 Pin 图或带可用 URL 的 PhotoImage 时才算有可用图片。 */
fun MapAnnotation.hasUsableImage(): Boolean = pinImages != null || photoImage?.preferredUrl != null

/**
 * 按 [fraction] 把边界盒向外扩张。
 * 纬度 clamp 到 [-85, 85]，经度不做环绕处理。
 */
fun expandedViewportBox(
    minLat: Double,
    maxLat: Double,
    minLng: Double,
    maxLng: Double,
    fraction: Double,
): DoubleArray {
    // Example: latitudes 30 to 40 with fraction 0.5 give a span of 5 and bounds 25 to 45, and
    // reversed inputs give a zero span rather than a negative one.
    val latSpan = (maxLat - minLat).coerceAtLeast(0.0) * fraction
    val lngSpan = (maxLng - minLng).coerceAtLeast(0.0) * fraction
    return doubleArrayOf(
        (minLat - latSpan).coerceAtLeast(-85.0),
        (maxLat + latSpan).coerceAtMost(85.0),
        minLng - lngSpan,
        maxLng + lngSpan,
    )
}

/** 点在 [expandedViewportBox] 的返回值之内：[minLat, maxLat, minLng, maxLng] 顺序。 */
fun insideViewportBox(
    box: DoubleArray,
    latitude: Double,
    longitude: Double,
): Boolean = latitude >= box[0] && latitude <= box[1] && longitude >= box[2] && longitude <= box[3]
