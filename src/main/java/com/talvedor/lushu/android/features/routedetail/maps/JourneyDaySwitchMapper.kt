/*
 * Turns the daySummaries array of a JSON payload into day entries sorted by dayIndex. It can then
 * pick the neighbouring unlocked day from that list when stepping forward or back.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.features.routedetail.normalizeDriveDurationText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object JourneyDaySwitchMapper {
    fun days(
        data: JsonElement?,
        lockedDayIndices: List<Int>,
        unit: String = "天",
    ): List<JourneyDaySwitchDay> {
        // Any input that is not an object holding a daySummaries array gives an empty list.
        val summaries = (data as? JsonObject)?.get("daySummaries") as? JsonArray
            ?: return emptyList()
        return summaries.mapNotNull { element ->
            val dayIndex = JsonUtils.int(element, "dayIndex") ?: return@mapNotNull null
            val journeyId = JsonUtils.string(element, "journeyId", "id") ?: return@mapNotNull null
            JourneyDaySwitchDay(
                dayIndex = dayIndex,
                journeyId = journeyId,
                dateId = JsonUtils.string(element, "dateId"),
                title = JsonUtils.string(element, "title") ?: "第 $dayIndex $unit",
                poiCount = JsonUtils.int(element, "poiCount"),
                distanceMeters = JsonUtils.string(element, "distanceMeters")?.toLongOrNull(),
                durationText = JsonUtils.string(element, "durationText")
                    ?.let(::normalizeDriveDurationText)
                    ?.takeIf(String::isNotBlank),
                locked = JsonUtils.bool(element, "locked") == true || dayIndex in lockedDayIndices,
            )
        }.sortedBy(JourneyDaySwitchDay::dayIndex)
    }

    fun stepTarget(
        days: List<JourneyDaySwitchDay>,
        currentIndex: Int,
        forward: Boolean,
    ): JourneyDaySwitchDay? {
        val targetIndex = currentIndex + if (forward) 1 else -1
        // Returns null when no day has the neighbouring index or that day is locked; for example,
        // current 2 stepping backward looks for day 1.
        return days.firstOrNull { it.dayIndex == targetIndex }?.takeIf { !it.locked }
    }
}
