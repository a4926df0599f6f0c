/*
 * Converts per-day road metrics into Chinese display strings for a trip plan. drive is the core
 * step: it adds a day's route and its connecting leg from the previous origin, then converts the
 * sum into kilometres and minutes. day, total and status call drive when no actual road result
 * exists for a day. Actual results, keyed by day id, take precedence over metrics. status first
 * gets a summary from Trip40Issues and returns it whenever the plan has no stops, a computation is
 * running, an issue blocks, or every relevant day is exact.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlin.math.abs

object Trip40MetricPresentation {
    fun drive(p: Trip40Plan, i: Int, m: Trip40Metric?): Trip40Drive? {
        val day = p.days[i]
        // An empty day counts as a known zero drive rather than missing data, so totals can still
        // resolve.
        if (day.planned.isEmpty()) return Trip40Drive(0.0, 0.0, estimated = false)
        if (m?.meters == null || m.seconds == null) return null
        val effectiveOrigin = Trip40Rules.origin(p, i)
        val hasConnection = effectiveOrigin != null && day.planned.isNotEmpty()
        // When the day starts from an origin, both connection values are required; missing either
        // makes the whole drive unknown (null).
        if (hasConnection && (m.connectionMeters == null || m.connectionSeconds == null)) return null
        val connectionMeters = if (hasConnection) m.connectionMeters!! else 0.0
        val connectionSeconds = if (hasConnection) m.connectionSeconds!! else 0.0
        // Example: 12000 m plus a 3000 m connection, and 1800 s plus 600 s, gives 15 km, 40
        // minutes and a 10-minute connection; any connection marks the drive as estimated.
        return Trip40Drive(
            km = (m.meters + connectionMeters) / 1000,
            minutes = (m.seconds + connectionSeconds) / 60,
            connection = (if (hasConnection) m.connectionSeconds!! else 0.0) / 60,
            estimated = m.estimated || hasConnection
        )
    }

    fun day(p: Trip40Plan, i: Int, m: Trip40Metric?, actual: Trip40Drive? = null): String {
        val stops = p.days[i].planned.size
        if (stops == 0) return if (p.days[i].free) "自由活动 · 没有安排要去点" else "这一天还没有安排"
        if (actual != null) return "实际道路 ${time(actual.minutes * 60)} · ${actual.km.toInt()} 公里 · $stops 个点"
        if (m == null) return "指标待更新 · $stops 个点"
        val value = drive(p, i, m) ?: return "距离/时长待补充 · $stops 个点"
        val labelBase = when {
            // Official KML distance with a distance-based duration gets its own label; these
            // checks run before the estimated flag, so KML labels take precedence.
            m.distanceSource == "OFFICIAL_KML" && m.durationSource == "DISTANCE_ESTIMATE" ->
                "官方里程 · 时长估算"
            m.distanceSource == "OFFICIAL_KML" -> "官方里程 · 内容时长"
            value.estimated -> "估算"
            else -> "资料指标"
        }
        val label = if (m.distanceSource == "OFFICIAL_KML") {
            // Only KML labels get the connection suffix, and it depends on whether an origin
            // exists rather than on the drive's values.
            labelBase + if (Trip40Rules.origin(p, i) != null) "（含衔接估算）" else ""
        } else labelBase
        return "$label ${time(value.minutes * 60)} · ${value.km.toInt()} 公里 · $stops 个点"
    }

    fun total(
        p: Trip40Plan,
        metrics: Map<String, Trip40Metric>,
        actual: Map<String, Trip40Drive> = emptyMap(),
    ): String {
        val drives = p.days.indices.map { actual[p.days[it].id] ?: drive(p, it, metrics[p.days[it].id]) }
        // One unresolved day makes the whole total partial instead of summing only a subset.
        if (drives.any { it == null }) return "${p.days.size} 天 · 部分距离/时长待补充"
        val resolved = drives.filterNotNull()
        val source = when {
            resolved.any { it.estimated } -> "含估算"
            // The total is labelled actual road only when every day has an actual result and none
            // of them is estimated.
            actual.size == p.days.size -> "实际道路"
            else -> "资料就绪"
        }
        return "${p.days.size} 天 · $source ${resolved.sumOf { it.km }.toInt()} 公里 · " +
            "开车约 ${time(resolved.sumOf { it.minutes } * 60)}"
    }

    fun status(
        p: Trip40Plan,
        metrics: Map<String, Trip40Metric>,
        road: Trip40RoadState,
        dismissed: Set<String>,
        seasons: Map<String, Trip40SeasonInfo> = emptyMap()
    ): String {
        val issues = Trip40Issues.summary(
            p,
            road.failures,
            road.real,
            road.computing,
            dismissed,
            seasons
        )
        // The issue summary takes priority when no day has stops, a road computation is running,
        // or any issue is blocking.
        if (p.days.none { day -> day.stops.isNotEmpty() }) return issues
        if (road.computing.isNotEmpty()) return issues
        val issue = Trip40Issues.list(p, road.failures, road.real, seasons)
        if (issue.any { it.level == "block" }) return issues
        val relevant = p.days.indices.filter { index ->
            val day = p.days[index]
            // A day counts when it has two or more planned stops, or a single stop reached from an
            // origin.
            day.planned.size > 1 || (day.planned.isNotEmpty() && Trip40Rules.origin(p, index) != null)
        }
        if (relevant.isEmpty()) return "行程已整理"
        // Every relevant day already has an exact, finite road result
        if (relevant.all { index ->
                val real = road.real[p.days[index].id]
                // abs(x) <= MAX_VALUE is false for infinity and NaN, so only finite values pass.
                real != null && !real.estimated &&
                    abs(real.km) <= Double.MAX_VALUE && abs(real.minutes) <= Double.MAX_VALUE
            }) return issues
        // Each relevant day falls back from its actual result to a metric-based drive.
        val drives = relevant.map { index -> road.real[p.days[index].id] ?: drive(p, index, metrics[p.days[index].id]) }
        if (drives.any { it == null }) return "行程已保存，部分距离和时长待补充"
        if (drives.any { it!!.estimated }) return "行程已整理，里程和时间含估算"
        return "行程已整理，包含官方资料里程和时长"
    }

    /**
     * Connection seconds are passed to time directly, whereas day converts minutes back to seconds
     * first.
     */
    fun connection(m: Trip40Metric?): String =
        if (m?.connectionMeters == null || m.connectionSeconds == null) "前夜衔接距离/时长待补充"
        else "衔接估算 ${(m.connectionMeters / 1000).toInt()} 公里 · ${time(m.connectionSeconds)}"

    /**
     * Takes seconds; zero returns a fixed label, and any other value is formatted in minutes by
     * Trip40Rules.
     */
    private fun time(s: Double): String = if (s == 0.0) "0 分钟" else Trip40Rules.fmtMinutes(s / 60)
}
