/*
 * Turns a trip plan stop into a map visual spec and a one-line Chinese subtitle. Both use the
 * stop's poiType code first and fall back on its sourceType when the code is unknown or maps to
 * Other.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.core.map.PoiVisualSpec

object TripPlanStopPresentation {
    private val PLANNED_STATUSES = setOf("planned", "go")

    fun visual(stop: TripPlanStopItem): PoiVisualSpec =
        PoiVisualSpec.fromCode(stop.poiType)?.takeIf { it != PoiVisualSpec.Other } ?: when (
            stop.sourceType.lowercase()
        ) {
            "gas" -> PoiVisualSpec.Gas
            "meal" -> PoiVisualSpec.Food
            "hotel" -> PoiVisualSpec.Stay
            "charging" -> PoiVisualSpec.Charging
            else -> PoiVisualSpec.Other
        }

    fun subtitle(stop: TripPlanStopItem): String {
        val category = PoiVisualSpec.fromCode(stop.poiType)?.takeIf { it != PoiVisualSpec.Other }?.summaryLabel
            ?: when (stop.sourceType.lowercase()) {
                "gas" -> "加油"
                "meal" -> "美食"
                "hotel" -> "住宿"
                "charging" -> "充电"
                "custom_point" -> "自定义点"
                else -> null
            }
        // Uses the first of user note, description or address that is non-blank after collapsing
        // whitespace and differs from the title, cut to 28 chars.
        val note = listOf(stop.userNote, stop.description, stop.address)
            .map { it.replace(Regex("\\s+"), " ").trim() }
            .firstOrNull { it.isNotEmpty() && it != stop.title }
            ?.take(28)
        val stay = stop.stayMinutes?.takeIf { it > 0 }?.let { "停留 ${duration(it)}" }
        val status = when (stop.status.lowercase()) {
            "backup", "maybe" -> "备选"
            "skip", "skipped" -> "已跳过"
            else -> null
        }
        // Missing pieces are dropped, so the separator never doubles.
        val summary = listOfNotNull(category, note, stay, status).joinToString(" · ")
        // With nothing to show, "planned" or "go" yields planned-to-go text and any other status
        // yields to-be-confirmed.
        return summary.ifBlank {
            if (stop.status.lowercase() in PLANNED_STATUSES) "计划前往" else "待确认"
        }
    }

    /**
     * For example, 45 gives 45分钟, 120 gives 2小时 and 135 gives 2小时15分钟.
     */
    private fun duration(minutes: Int): String = when {
        minutes < 60 -> "${minutes}分钟"
        minutes % 60 == 0 -> "${minutes / 60}小时"
        else -> "${minutes / 60}小时${minutes % 60}分钟"
    }
}
