/*
 * Turns a route elevation summary and its labels into card metrics, names for the extremes, and a
 * corner label. nameAt looks for labels near a target elevation and prefers certain kinds.
 * elevationExtremeNames applies it to the maximum and the minimum. elevationCardMetrics rounds
 * both extremes and attaches those names only in the single-day layout.
 */
package com.talvedor.lushu.android.features.routedetail.elevation

import com.talvedor.lushu.android.features.routedetail.RouteDetailData
import com.talvedor.lushu.android.features.routedetail.routeUsesPlayUnit
import kotlin.math.roundToInt

/**
 * Tolerance is inclusive, so a label exactly 1.0 m away from an extreme still names it.
 */
internal const val MATCH_TOLERANCE_M = 1.0

private fun nameAt(labels: List<RouteElevationLabel>, elevation: Double, kinds: Set<String>): String? {
    val nearby = labels.filter { kotlin.math.abs(it.elevationM - elevation) <= MATCH_TOLERANCE_M }
    // A nearby label of a preferred kind wins, with kind compared in lowercase; otherwise the
    // first nearby label of any kind is used; null when no label is within tolerance.
    return nearby.firstOrNull { it.kind.lowercase() in kinds }?.name ?: nearby.firstOrNull()?.name
}

/** (maxName, minName): max ∈ {Peak, Pass}, min ∈ {Start, End, Stop}. */
fun elevationExtremeNames(
    summary: RouteElevationSummary,
    labels: List<RouteElevationLabel>,
): Pair<String?, String?> = nameAt(labels, summary.maxElevationM, setOf("peak", "pass")) to
    nameAt(labels, summary.minElevationM, setOf("start", "end", "stop"))

/** 单日：两格 [最高][最低]，附近有地名时附上；多日：三格 [最低][最高][落差]。 */
fun elevationCardMetrics(
    summary: RouteElevationSummary,
    labels: List<RouteElevationLabel> = emptyList(),
    singleDay: Boolean,
): List<ElevationCardMetric> {
    val maxM = summary.maxElevationM.roundToInt()
    val minM = summary.minElevationM.roundToInt()
    val (maxName, minName) = elevationExtremeNames(summary, labels)
    // A found name follows the base text after " · "; with no name the base stands alone.
    fun label(base: String, name: String?) = if (name == null) base else "$base · $name"
    return if (singleDay) {
        listOf(
            ElevationCardMetric(maxM.toString(), label("最高米", maxName)),
            ElevationCardMetric(minM.toString(), label("最低米", minName)),
        )
    } else {
        // The drop is taken from the already rounded values, e.g. 1234.6 and 800.4 give 1235 − 800
        // = 435.
        listOf(
            ElevationCardMetric(minM.toString(), "最低米"),
            ElevationCardMetric(maxM.toString(), "最高米"),
            ElevationCardMetric((maxM - minM).toString(), "落差米"),
        )
    }
}

/**
 * 卡片右上角标签: 无数据 null；未解锁「免费试看」；单日线路「当天 · 已解锁」；
 * 否则「已解锁 · 逐段可查」。
 */
fun elevationCardSideLabel(hasData: Boolean, hasFullAccess: Boolean, singleDayRoute: Boolean): String? = when {
    !hasData -> null
    !hasFullAccess -> "免费试看"
    singleDayRoute -> "当天 · 已解锁"
    else -> "已解锁 · 逐段可查"
}

/** 使用 Play 单位的线路不允许区间聚合海拔。 */
fun routeAllowsAggregateElevation(route: RouteDetailData): Boolean = !routeUsesPlayUnit(route)
