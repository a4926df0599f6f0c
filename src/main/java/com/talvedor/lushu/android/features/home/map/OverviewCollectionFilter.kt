/*
 * Hides "collection" routes, meaning routes whose corridor contains several clearly smaller
 * routes. collectionIds measures each route's extent, builds a grid-cell corridor around its
 * drawable segments, samples the points of each smaller route against that corridor, and flags the
 * route when enough of them fall inside. visibleRoutes then drops the flagged ids. The object
 * keeps no state between calls.
 */
package com.talvedor.lushu.android.features.home.map

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * 从总览路书列表中识别并隐藏“合集”类路书：这类路书的走廊覆盖了多条更小的路书。
 */
internal object OverviewCollectionFilter {
    /**
     * Returns the same list instance when nothing is flagged. Otherwise it keeps the original
     * order, minus the flagged routes.
     */
    fun visibleRoutes(routes: List<OverviewRouteItem>): List<OverviewRouteItem> {
        val hidden = collectionIds(routes)
        if (hidden.isEmpty()) return routes
        return routes.filterNot { it.guideId in hidden }
    }

    /**
     * 可绘制的路书少于 3 条时不做识别。某条路书的走廊内，若至少有 [MIN_COVERED_ROUTES] 条
     * 范围明显更小（×1.25 仍不超过它）的路书，且其采样点落入比例达到 [COVERAGE_THRESHOLD]，
     * 就视为合集。
     */
    fun collectionIds(routes: List<OverviewRouteItem>): Set<Int> {
        // Routes with no drawable main segments are neither suspects nor candidates.
        val known = routes.filter { it.drawableMainSegments.isNotEmpty() }
        if (known.size < 3) return emptySet()
        // The extent is taken from routePoints, while the corridor comes from
        // drawableMainSegments.
        val extents = known.associate { it.guideId to extent(it.routePoints) }
        val suspects = known.filter { suspect ->
            val area = HashSet<Long>()
            suspect.drawableMainSegments.forEach { area.addAll(corridorCells(it)) }
            val mine = extents.getValue(suspect.guideId)
            // For example, a suspect with extent 1.0 and a candidate with extent 0.8 gives
            // 0.8×1.25 = 1.0 ≤ 1.0, so the candidate counts. Routes of equal extent never count
            // for each other.
            known.count { candidate ->
                candidate.guideId != suspect.guideId &&
                extents.getValue(candidate.guideId) * 1.25 <= mine &&
                coverage(candidate.routePoints, area) >= COVERAGE_THRESHOLD
            } >= MIN_COVERED_ROUTES
        }
        // A LinkedHashSet keeps the flagged ids in input order.
        return suspects.mapTo(LinkedHashSet()) { it.guideId }
    }

    /**
     * Takes the larger of the two coordinate spans in degrees.
     */
    private fun extent(points: List<DoubleArray>): Double {
        val lng = points.maxOf { it[0] } - points.minOf { it[0] }
        val lat = points.maxOf { it[1] } - points.minOf { it[1] }
        return max(lng, lat)
    }

    private const val CELL_DEGREES = 0.01

    /**
     * Uses floor, so negative coordinates map to the cell below, e.g. -0.005 → -1.
     */
    private fun cell(v: Double): Long = kotlin.math.floor(v / CELL_DEGREES).toLong()

    /**
     * Packs the two cell indices into one Long so that a corridor is a flat set.
     */
    private fun key(a: Long, b: Long): Long = a * 1_000_000L + b

    /** 沿线段逐格插值，每个插值点连同周围一圈格子都计入走廊。 */
    private fun corridorCells(points: List<DoubleArray>): Set<Long> {
        val cells = HashSet<Long>()
        points.zipWithNext().forEach { (a, b) ->
            val steps = max(1.0, ceil(max(abs(b[0] - a[0]), abs(b[1] - a[1])) / CELL_DEGREES)).toInt()
            for (i in 0..steps) {
                val t = i.toDouble() / steps
                val lat = a[0] + (b[0] - a[0]) * t
                val lng = a[1] + (b[1] - a[1]) * t
                val ca = cell(lat)
                val cb = cell(lng)
                // Adding the 3×3 neighbourhood widens the corridor by one cell on every side,
                // which tolerates small offsets between routes.
                for (da in -1..1) for (db in -1..1) cells.add(key(ca + da, cb + db))
            }
        }
        return cells
    }

    private fun coverage(points: List<DoubleArray>, corridor: Set<Long>): Double {
        // At most about 60 samples are taken. For example, 130 points gives a stride of 2, which
        // samples indices 0, 2, …, 128, or 65 points.
        val stride = max(1, points.size / MAX_SAMPLES)
        var total = 0
        var inside = 0
        points.indices.step(stride).forEach {
            total++
            if (key(cell(points[it][0]), cell(points[it][1])) in corridor) inside++
        }
        // An empty point list yields a coverage of 0.0, so that candidate is never counted.
        return if (total == 0) 0.0 else inside.toDouble() / minOf(total, points.size)
    }

    private const val MAX_SAMPLES = 60
    const val COVERAGE_THRESHOLD = 0.8
    const val MIN_COVERED_ROUTES = 2
}
