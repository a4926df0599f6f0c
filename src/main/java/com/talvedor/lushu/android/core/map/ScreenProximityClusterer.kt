/*
 * Groups items whose screen positions lie closer than a minimum distance, joining chains of close
 * pairs into one group even when the chain's ends are far apart. Every pair of points is compared,
 * so the work grows with the square of the point count. The points are sorted first, so equal
 * input gives the same grouping and group order each time. When a maximum extent is given, a group
 * whose width or height exceeds it is split again by a greedy pass around group centers.
 */
package com.talvedor.lushu.android.core.map

fun <T> clusterByScreenProximity(
    points: List<ScreenClusterPoint<T>>,
    minimumCenterDistancePx: Float,
    maxClusterExtentPx: Float? = null,
): List<List<T>> {
    // This rejects NaN, infinities, zero and negative distances.
    require(minimumCenterDistancePx.isFinite() && minimumCenterDistancePx > 0f)
    if (points.isEmpty()) return emptyList()

    val sorted = points.sortedWith(compareBy<ScreenClusterPoint<T>> { it.stableKey }.thenBy { it.x }.thenBy { it.y })
    // Union-find over indices of the sorted points, with path halving.
    val parent = IntArray(sorted.size) { it }
    fun find(index: Int): Int {
        var current = index
        while (parent[current] != current) {
            parent[current] = parent[parent[current]]
            current = parent[current]
        }
        return current
    }
    fun union(left: Int, right: Int) {
        val leftRoot = find(left)
        val rightRoot = find(right)
        if (leftRoot != rightRoot) parent[rightRoot] = leftRoot
    }

    // Squared distances avoid square roots, and the strict less-than keeps pairs exactly at the
    // threshold apart. With a threshold of 10, points (0,0) and (6,8) give 36+64=100, which is not
    // below 100.
    val thresholdSquared = minimumCenterDistancePx * minimumCenterDistancePx
    for (leftIndex in sorted.indices) {
        for (rightIndex in leftIndex + 1 until sorted.size) {
            val dx = sorted[leftIndex].x - sorted[rightIndex].x
            val dy = sorted[leftIndex].y - sorted[rightIndex].y
            if (dx * dx + dy * dy < thresholdSquared) union(leftIndex, rightIndex)
        }
    }

    // groupBy keeps first-seen order, so groups come out ordered by their lowest sorted index.
    return sorted.indices.groupBy(::find).values
        .flatMap { componentIndices ->
            val component = componentIndices.map(sorted::get)
            if (maxClusterExtentPx == null || component.extentPx() <= maxClusterExtentPx) {
                listOf(component.map { it.value })
            } else {
                // Each point in a group lies within half the extent of that group's center, so the
                // group's width and height stay within the full extent. An extent of 40 gives a
                // radius of 20.
                component.splitOversized(maxClusterExtentPx / 2f)
            }
        }
}

private fun <T> List<ScreenClusterPoint<T>>.extentPx(): Float {
    val width = maxOf { it.x } - minOf { it.x }
    val height = maxOf { it.y } - minOf { it.y }
    // A width of 30 and a height of 50 give an extent of 50.
    return maxOf(width, height)
}

// Greedily assigns each point to the first group center within radiusPx, or starts a new group.
private fun <T> List<ScreenClusterPoint<T>>.splitOversized(radiusPx: Float): List<List<T>> {
    // Points are taken left to right, so the leftmost ungrouped point becomes the next center.
    val remaining = sortedWith(compareBy<ScreenClusterPoint<T>> { it.x }.thenBy { it.y }.thenBy { it.stableKey })
    val centers = mutableListOf<ScreenClusterPoint<T>>()
    val groups = mutableListOf<MutableList<T>>()
    val acceptedSquared = radiusPx * radiusPx

    remaining.forEach { point ->
        val groupIndex = centers.indexOfFirst { center ->
            val dx = center.x - point.x
            val dy = center.y - point.y
            dx * dx + dy * dy <= acceptedSquared
        }
        if (groupIndex >= 0) {
            groups[groupIndex].add(point.value)
        } else {
            centers.add(point)
            groups.add(mutableListOf(point.value))
        }
    }
    return groups
}
