package com.talvedor.lushu.android.features.tripplans

import java.time.LocalDate

/** Trip plan dates travel as ISO text (2024-05-01); blank means not decided yet. */
object TripPlanDatePolicy {
    fun parse(value: String): LocalDate? = runCatching { LocalDate.parse(value.trim().take(10)) }.getOrNull()

    /** "2024年5月1日", or the text as given when it is no date. */
    fun displayText(value: String): String =
        parse(value)?.let { "${it.year}年${it.monthValue}月${it.dayOfMonth}日" } ?: value

    fun shortDisplayText(date: LocalDate): String = "${date.monthValue}/${date.dayOfMonth}"

    fun requiredError(value: String): String? =
        if (value.isBlank()) "请选择出发日期" else optionalError(value, "出发日期")

    /** Blank passes; text that is no date gives an error naming the field. */
    fun optionalError(value: String, label: String): String? =
        if (value.isBlank() || parse(value) != null) null else "${label}格式不对，请重新选择"

    fun rangeError(startDate: String, endDate: String): String? {
        optionalError(startDate, "开始日期")?.let { return it }
        optionalError(endDate, "结束日期")?.let { return it }
        val start = parse(startDate) ?: return null
        val end = parse(endDate) ?: return null
        return if (end.isBefore(start)) "结束日期不能早于开始日期" else null
    }
}
