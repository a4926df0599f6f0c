/*
 * Builds the navigation point lists for the map navigator: the route start, then waypoints, then
 * optionally the route end. Input is a route polyline and, optionally, selected POIs. It also
 * supplies the offline selection limits and hint text. routeLineNavigationPoints cleans the
 * polyline and picks interior waypoints in one of two ways: greedily by shape through
 * shapeWaypointIndexes, or evenly by index. onlineLocalNavigationPoints and
 * offlineJourneyNavigationPoints choose between that whole-line list and a POI list ordered with
 * AmapNavigator.sortAlongPolyline.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.map.AmapNavigator
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot

/** 按整条线路生成导航点：线路起点 + [waypointCount] 个途经点 + 线路终点；有效坐标不足两个时返回 null。 */
fun routeLineNavigationPoints(polyline: List<DoubleArray>, waypointCount: Int = 16): List<AmapNavigator.NavPoint>? {
    // Keeps only entries with two finite values that are not exactly (0, 0); index 0 is used as
    // latitude and index 1 as longitude throughout.
    val line = polyline.filter { it.size >= 2 && it[0].isFinite() && it[1].isFinite() && !(it[0] == 0.0 && it[1] == 0.0) }
    if (line.size < 2) return null
    val insertIndexes = linkedSetOf<Int>()
    // A two-point line has no interior index. insertIndexes is a set, so indexes that round to the
    // same value collapse, and fewer than waypointCount waypoints can result.
    if (line.size > 2 && waypointCount > 0) {
        // 小点数时按「拐点」取途经点；大点数时按点序号等距取。
        if (waypointCount < 16) {
            insertIndexes += shapeWaypointIndexes(line, waypointCount)
        } else {
            // Example: 101 points and 16 waypoints give step 100/17 ≈ 5.88, which yields indexes
            // 6, 12, 18 … 94; coerceIn keeps both endpoints out.
            val step = (line.size - 1).toDouble() / (waypointCount + 1)
            repeat(waypointCount) { index ->
                insertIndexes += Math.round((index + 1) * step).toInt().coerceIn(1, line.size - 2)
            }
        }
    }
    // Sorting puts the waypoints in track order, so the numbers in the "线路点" labels rise from
    // start to end.
    return listOf(AmapNavigator.NavPoint("线路起点", line.first()[0], line.first()[1], true)) +
        insertIndexes.sorted().mapIndexed { index, pointIndex ->
            AmapNavigator.NavPoint("线路点${index + 1}", line[pointIndex][0], line[pointIndex][1], true)
        } +
        AmapNavigator.NavPoint("线路终点", line.last()[0], line.last()[1], true)
}

/**
 * 贪心折线拟合：反复在「相邻已选拐点之间」找一个离那条弦线最远的原始点作为新拐点，
 * [count] 个途经点下来，导航路线会近似贴着轨迹上的每一处明显弯折走，而不是
 * 只在每一段的中段取点。
 */
fun shapeWaypointIndexes(line: List<DoubleArray>, count: Int): List<Int> {
    // A line needs at least three points to have an interior candidate.
    if (count <= 0 || line.size < 3) return emptyList()
    val midLat = line.sumOf { it[0] } / line.size
    // Longitude is scaled by the cosine of the mean latitude so east and north offsets are roughly
    // comparable; distances stay in degree units, not meters.
    val lonScale = cos(Math.toRadians(midLat))
    fun x(i: Int) = line[i][1] * lonScale
    fun y(i: Int) = line[i][0]
    fun distToSegment(i: Int, a: Int, b: Int): Double {
        val dx = x(b) - x(a); val dy = y(b) - y(a)
        val len2 = dx * dx + dy * dy
        // A zero-length chord, where both ends coincide, falls back to plain point distance.
        if (len2 <= 0) return hypot(x(i) - x(a), y(i) - y(a))
        // Clamping t to [0, 1] measures distance to the segment rather than to the infinite line
        // through it.
        val t = (((x(i) - x(a)) * dx + (y(i) - y(a)) * dy) / len2).coerceIn(0.0, 1.0)
        return hypot(x(i) - (x(a) + t * dx), y(i) - (y(a) + t * dy))
    }
    // 两个点坐标完全相同时视为同一处。
    fun sameSpot(i: Int, j: Int): Boolean = line[i][0] == line[j][0] && line[i][1] == line[j][1]
    // Knots always hold both endpoints; being sorted, zipWithNext yields each pair of adjacent
    // knots as a chord.
    val knots = sortedSetOf(0, line.size - 1)
    repeat(count) {
        var bestIndex = -1
        // Starting above zero means points lying on their chord, including duplicates of its ends,
        // are never chosen by the farthest-point pass.
        var bestDist = 1e-9
        knots.zipWithNext().forEach { (a, b) ->
            for (i in (a + 1) until b) {
                val d = distToSegment(i, a, b)
                if (d > bestDist) { bestDist = d; bestIndex = i }
            }
        }
        // Example of the fallback: knots {0, 10} with all points collinear; the longest span is
        // 0–10, its middle is 5, and index 5 is picked unless its coordinates equal point 0 or
        // point 10.
        if (bestIndex < 0) {
            // 没有任何一段弦线还有明显偏差（整条轨迹比较平直）——
            // 改用「从最长的弦线起，挑最居中且与弦线两端坐标不同的点」去补足剩余配额。
            bestIndex = knots.zipWithNext()
                .filter { it.second - it.first > 1 }
                .sortedByDescending { it.second - it.first }
                .firstNotNullOfOrNull { (a, b) ->
                    val mid = (a + b) / 2
                    (a + 1 until b).filter { !sameSpot(it, a) && !sameSpot(it, b) }.minByOrNull { abs(it - mid) }
                } ?: -1
        }
        // Stops early when no span has a usable interior point, so the result can hold fewer than
        // count indexes.
        if (bestIndex < 0) return knots.filter { it != 0 && it != line.size - 1 }
        knots.add(bestIndex)
    }
    // The endpoints are removed; the result is ascending and holds at most count indexes.
    return knots.filter { it != 0 && it != line.size - 1 }
}

/**
 * An empty selection uses the whole line with 16 waypoints, which takes the even-spacing branch.
 * Otherwise combined yields null, and a plain selection goes to the offline builder with combined
 * false. Its 16 applies only if every id turns out blank.
 */
fun onlineLocalNavigationPoints(
    polyline: List<DoubleArray>,
    pois: List<RoutePoiPoint>,
    selectedPoiIds: List<String>,
    combined: Boolean,
): List<AmapNavigator.NavPoint>? {
    // 没选游玩点时按整条线路导航；选了游玩点时按游玩点导航。
    return if (selectedPoiIds.isEmpty()) {
        routeLineNavigationPoints(polyline)
    } else {
        // 组合路程不提供导航点。
        if (combined) null else offlineJourneyNavigationPoints(polyline, pois, selectedPoiIds, false, 16)
    }
}

/**
 * 离线地图（无网）的路线 / 路程导航：
 * - 没选游玩点：按整条线路取 [maxWaypoints] 个途经点；
 * - 选了游玩点：线路起点 + 沿线路排序后的游玩点编成途经点列表。
 *
 * [combined]：true 时末尾追加线路终点。
 */
fun offlineJourneyNavigationPoints(
    polyline: List<DoubleArray>,
    pois: List<RoutePoiPoint>,
    selectedPoiIds: List<String>,
    combined: Boolean,
    maxWaypoints: Int = 3,
): List<AmapNavigator.NavPoint>? {
    // Ids are trimmed and blanks removed. When nothing remains, the result falls back to
    // whole-line navigation; the default of 3 waypoints takes the shape-based branch.
    val selectedIdSet = selectedPoiIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    if (selectedIdSet.isEmpty()) return routeLineNavigationPoints(polyline, maxWaypoints)
    val line = polyline.filter { it.size >= 2 && it[0].isFinite() && it[1].isFinite() && !(it[0] == 0.0 && it[1] == 0.0) }
    if (line.size < 2) return null
    // POIs with non-finite or (0, 0) coordinates are dropped; for duplicate ids, the first POI is
    // kept.
    val selectedPois = pois
        .filter { it.id in selectedIdSet && it.latitude.isFinite() && it.longitude.isFinite() && !(it.latitude == 0.0 && it.longitude == 0.0) }
        .distinctBy { it.id }
    // Ids that match no usable POI give null here, not a whole-line fallback.
    if (selectedPois.isEmpty()) return null
    val routeWaypoints = AmapNavigator.sortAlongPolyline(
        selectedPois, line, { it.latitude }, { it.longitude },
    ).mapIndexed { index, poi ->
        val name = poi.title.trim().ifEmpty { "游玩点" }
        // Labels read "1 title"; a blank title becomes "游玩点".
        AmapNavigator.NavPoint("${index + 1} $name", poi.latitude, poi.longitude, true)
    }
    return buildList {
        add(AmapNavigator.NavPoint("线路起点", line.first()[0], line.first()[1], true))
        addAll(routeWaypoints)
        // Without combined, the list ends at the last POI.
        if (combined) add(AmapNavigator.NavPoint("线路终点", line.last()[0], line.last()[1], true))
    }
}

const val OFFLINE_NAVIGATION_SHEET_HINT =
    "现在没网：导航会用高德地图里的离线地图，出发前请先在高德里下载当地的离线地图"

/** 离线选点超过上限时返回提示文案，未超限返回 null。 */
fun offlineSelectionOverLimitMessage(selectedCount: Int, combined: Boolean): String? {
    // Example: combined with 4 selected gives limit 3, so a message is returned; 3 or fewer give
    // null.
    val limit = offlineSelectedPoiLimit(combined)
    if (selectedCount <= limit) return null
    return "没网最多选 $limit 个点，已选 $selectedCount 个，请少选几个"
}

/** 离线选点上限：组合路程 3 个，纯游玩点 4 个。 */
fun offlineSelectedPoiLimit(combined: Boolean): Int = if (combined) 3 else 4
