/*
 * Joins elevation segments into continuous runs for the chart, keeps larger gaps as bridges, and
 * places day-boundary marks in pixel space. bridgeElevationSegments walks the segments in order,
 * comparing the end of the current run with the start of the next. isDistanceInElevationGap and
 * elevationChartCaption consume the bridges it returns.
 */
package com.talvedor.lushu.android.features.routedetail.elevation

import kotlin.math.abs

const val ELEVATION_GAP_SCRUB_TEXT: String = "这段缺少轨迹数据"
const val ELEVATION_DAY_LABEL_MIN_GAP_DP: Float = 24f

/** 小缺口吸附：缺口 ≤ 总程的 1/50（至少 1km）且海拔差 ≤ 30m 时直接相连。 */
const val ELEVATION_SMALL_GAP_RATIO: Double = 0.02
const val ELEVATION_SMALL_GAP_MAX_RISE_M: Double = 30.0
const val ELEVATION_SMALL_GAP_MIN_KM: Double = 1.0

fun bridgeElevationSegments(
    segments: List<List<RouteElevationPoint>>,
    totalDistanceKm: Double,
): BridgedElevationSegments {
    // E.g. 200 km gives 4 km, 30 km gives 0.6 raised to 1 km, and a negative total is clamped to 0
    // and gives 1 km.
    val maxGapKm = maxOf(
        ELEVATION_SMALL_GAP_MIN_KM,
        maxOf(0.0, totalDistanceKm) * ELEVATION_SMALL_GAP_RATIO,
    )
    val solidRuns = mutableListOf<MutableList<RouteElevationPoint>>()
    val bridges = mutableListOf<ElevationBridge>()
    for (segment in segments) {
        // Empty segments are dropped without splitting the current run.
        if (segment.isEmpty()) continue
        val last = solidRuns.lastOrNull()
        if (last == null) {
            solidRuns += segment.toMutableList()
            continue
        }
        val bridgeFrom = last.last()
        val bridgeTo = segment.first()
        val gapKm = bridgeTo.distanceKm - bridgeFrom.distanceKm
        val rise = abs(bridgeTo.elevationM - bridgeFrom.elevationM)
        // Both limits are inclusive; a negative gap (overlapping distances) also passes the
        // distance test.
        if (gapKm <= maxGapKm && rise <= ELEVATION_SMALL_GAP_MAX_RISE_M) {
            // Merging extends the run, so the next segment is compared against this segment's last
            // point.
            last.addAll(segment)
        } else {
            bridges += ElevationBridge(bridgeFrom, bridgeTo)
            solidRuns += segment.toMutableList()
        }
    }
    return BridgedElevationSegments(solidRuns, bridges)
}

/**
 * Bounds are strict, so a bridge's own endpoints do not count as inside the gap.
 */
fun isDistanceInElevationGap(distanceKm: Double, bridges: List<ElevationBridge>): Boolean =
    bridges.any { distanceKm > it.from.distanceKm && distanceKm < it.to.distanceKm }

/** 图表说明文字；存在虚线缺口时追加缺口提示。 */
fun elevationChartCaption(hasBridgedGaps: Boolean): String =
    "海拔来自线路轨迹，仅供规划参考。" +
        if (hasBridgedGaps) "虚线处缺少轨迹数据，不代表实际坡度。" else ""

/** 在水平像素空间计算日分界标注；与上一标签过近或贴边的不显示标签。 */
fun elevationDayMarks(
    dayStartsKm: List<Double>,
    totalDistanceKm: Double,
    left: Float,
    right: Float,
    minLabelGap: Float,
): List<ElevationDayMark> {
    // The 0.001 km floor avoids division by zero for an empty route.
    val total = maxOf(0.001, totalDistanceKm)
    var lastLabelX = Float.NEGATIVE_INFINITY
    return dayStartsKm.mapIndexed { idx, startKm ->
        val x = left + (right - left) * (startKm / total).coerceIn(0.0, 1.0).toFloat()
        // lastLabelX moves only on labeled marks, so spacing is measured from the last shown
        // label; e.g. left 0, right 300, total 100 km and starts 50 and 55 give x 150 and 165, and
        // with a gap of 24 the second mark stays unlabeled.
        val labelByGap = x - lastLabelX >= minLabelGap
        val labelByEdge = x - left >= minLabelGap / 2f && right - x >= minLabelGap / 2f
        val labeled = labelByGap && labelByEdge
        if (labeled) lastLabelX = x
        // The first entry is labeled D2; unlabeled marks keep their x with an empty label.
        ElevationDayMark(x, if (labeled) "D${idx + 2}" else "")
    }
}
