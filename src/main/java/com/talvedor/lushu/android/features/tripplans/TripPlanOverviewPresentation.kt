/*
 * Turns a trip plan overview into the sheet's title, subtitle, empty-card text and per-day meta
 * strings, plus two boolean flags. totalStopCount feeds both emptyCardText and canGenerateAll, and
 * its null result means at least one day's stop count is unknown.
 */
package com.talvedor.lushu.android.features.tripplans

object TripPlanOverviewPresentation {
    fun sheetTitle(overview: TripPlanOverview): String {
        val expected = overview.days.size
        val ready = overview.readyCount
        // Until every day is ready, for example 2 of 3, the title shows only the progress count.
        // Zero days also ends here, giving 0 / 0.
        if (expected == 0 || ready < expected) return "$ready / $expected 天已生成路线"
        val distances = overview.days.map { it.distanceMeters }
        // The total distance appears only when every day has one. A single null drops the km part.
        val distanceText = if (distances.any { it == null }) {
            ""
        } else {
            " · ${tripPlanDistanceKmText(distances.sumOf { it!! })}km"
        }
        return "全程 · $expected 天$distanceText · 已生成路线"
    }

    fun sheetSubtitle(overview: TripPlanOverview): String = when {
        overview.readyCount == 0 -> "空心点＝待生成 · 生成后变实线并显示里程耗时"
        overview.readyCount < overview.days.size -> "空心点＝待生成 · 点箭头看每天清单"
        else -> "点箭头看每天清单"
    }

    fun showsEmptyCard(overview: TripPlanOverview): Boolean =
        overview.days.isNotEmpty() && overview.readyCount == 0

    fun totalStopCount(overview: TripPlanOverview): Int? {
        val counts = overview.days.map { it.stopCount }
        return if (counts.any { it == null }) null else counts.sumOf { it!! }
    }

    fun emptyCardText(overview: TripPlanOverview): String {
        val stops = totalStopCount(overview)
        return when {
            stops == null -> "生成后可查看每天里程、耗时与导航"
            stops == 0 -> "还没有停靠点，先进某一天添加游玩点"
            else -> "已选好 $stops 个停靠点，生成后可查看每天里程、耗时与导航"
        }
    }

    fun canGenerateAll(overview: TripPlanOverview): Boolean {
        val stops = totalStopCount(overview)
        // Generation is blocked only when all stop counts are known and sum to zero.
        return stops == null || stops != 0
    }

    fun dayCardMeta(day: TripPlanOverviewDay): String = when {
        day.isReady && day.distanceMeters != null -> {
            val km = tripPlanDistanceKmText(day.distanceMeters!!)
            val hour = day.durationSeconds?.let { " · 约 ${tripPlanDurationHourText(it)}" }.orEmpty()
            "${km}km$hour"
        }
        day.isReady -> "已生成"
        (day.stopCount ?: day.unroutedStops.size) == 0 -> "还没有停靠点"
        else -> "待生成"
    }
}
