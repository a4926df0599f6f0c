/*
 * Computes list-screen numbers and text for trip plans. checklistCounts feeds stats,
 * checklistProgress and checklistLabel. listChip compares against routeStatus's text before it
 * looks at dates, and chipText renders the chip it picks. Dates come from the first ten characters
 * of startDate, and unparsable ones are treated as missing. The today parameter lets callers fix
 * the reference date.
 */
package com.talvedor.lushu.android.features.tripplans

import java.time.LocalDate
import java.time.temporal.ChronoUnit

internal object TripPlanListPresentation {

    /** 概览：行程数、最近一次出发还剩几天、清单总完成率。 */
    fun stats(
        plans: List<TripPlanItem>,
        today: LocalDate = LocalDate.now()
    ): TripPlanListStats {
        // Only start dates of today or later count, so past trips never set the countdown.
        val upcomingDays = plans.mapNotNull { it.startDate.parseDateOrNull() }
            .filter { !it.isBefore(today) }
        val checklists = plans.mapNotNull(::checklistCounts)
        val totalItems = checklists.sumOf { it.total }
        return TripPlanListStats(
            plans.size,
            upcomingDays.minOrNull()?.let { ChronoUnit.DAYS.between(today, it) },
            if (totalItems > 0) {
                // Integer division truncates, so 2 of 3 done gives 66.
                checklists.sumOf { it.done } * 100 / totalItems
            } else {
                // Null when no plan has any checklist data.
                null
            }
        )
    }

    /** 优先按清单条目计数，没有条目时退回 checklistTotal / checklistDone。 */
    fun checklistCounts(plan: TripPlanItem): TripPlanChecklistCounts? {
        val structural = plan.checklist.takeIf { it.isNotEmpty() }?.let { items ->
            TripPlanChecklistCounts(
                done = items.count { it.checked },
                total = items.size
            )
        }
        if (structural != null) return structural

        // The flat fields are used only with a positive total. Done is clamped, so done 7 of 5
        // becomes 5 and a negative value becomes 0.
        val flatTotal = plan.checklistTotal?.takeIf { it > 0 } ?: return null
        val flatDone = (plan.checklistDone ?: 0).coerceIn(0, flatTotal)
        return TripPlanChecklistCounts(done = flatDone, total = flatTotal)
    }

    /** 清单完成度，0..1，没清单为 0。 */
    fun checklistProgress(plan: TripPlanItem): Float {
        val counts = checklistCounts(plan) ?: return 0f
        // Total is always positive here, because both sources in checklistCounts need items or a
        // total above zero.
        return counts.done.toFloat() / counts.total.toFloat()
    }

    fun stopCount(plan: TripPlanItem): Int {
        return if (plan.days.isNotEmpty()) {
            // With day data, every stop is counted whatever its status; otherwise the stored count
            // is used.
            plan.days.sumOf { it.stops.size }
        } else {
            plan.stopCount
        }
    }

    fun routeStatus(plan: TripPlanItem): String {
        // The order matters. All days ready wins, then any planning day, and the plan-level status
        // applies only when there are no days; days [ready, planning] give "路线生成中".
        return if (plan.days.isNotEmpty() && plan.days.all { it.routeStatus.equals("ready", ignoreCase = true) }) {
            "路线已生成"
        } else if (plan.days.any { it.routeStatus.equals("planning", ignoreCase = true) }) {
            "路线生成中"
        } else if (plan.days.isEmpty() && plan.routeStatus.equals("ready", ignoreCase = true)) {
            "路线已生成"
        } else {
            "路线待完善"
        }
    }

    fun listChip(
        plan: TripPlanItem,
        today: LocalDate = LocalDate.now()
    ): TripPlanListChip {
        // Matches routeStatus's text, so a ready route outranks every date chip.
        if (routeStatus(plan) == "路线已生成") return TripPlanListChip.RouteReady
        val start = plan.startDate.parseDateOrNull() ?: return TripPlanListChip.Undated
        val inDays = ChronoUnit.DAYS.between(today, start)
        // A negative difference means the start has passed, and 0 means today.
        return if (inDays < 0) TripPlanListChip.Departed else TripPlanListChip.Countdown(inDays)
    }

    fun chipText(chip: TripPlanListChip): String = when (chip) {
        TripPlanListChip.RouteReady -> "路线已生成"
        is TripPlanListChip.Countdown -> if (chip.days == 0L) "今天出发" else "距出发 ${chip.days} 天"
        TripPlanListChip.Departed -> "已出发"
        TripPlanListChip.Undated -> "未定日期"
    }

    fun subtitle(plan: TripPlanItem): String? {
        val date = plan.startDate.parseDateOrNull()?.let { "${it.monthValue}/${it.dayOfMonth} 出发" }
        val days = plan.dayCount.takeIf { it > 0 }?.let { "$it 天" }
        // Null when there is neither a parseable date nor a positive day count.
        return listOfNotNull(date, days).joinToString(" · ").ifBlank { null }
    }

    /** 清单条文案：有清单就是"清单 x/y"，没有时提示待生成 */
    fun checklistLabel(plan: TripPlanItem): String {
        val counts = checklistCounts(plan)
        return when {
            counts != null -> "清单 ${counts.done}/${counts.total}"
            // Only a blank startDate gets the date hint; a non-blank but unparsable one does not.
            plan.startDate.isBlank() -> "清单待生成 · 定了日期就能生成"
            else -> "清单待生成"
        }
    }

    private fun String.parseDateOrNull(): LocalDate? = runCatching {
        // take(10) keeps the leading ISO date, so a value with a time part still parses; any
        // failure gives null.
        LocalDate.parse(take(10))
    }.getOrNull()
}
