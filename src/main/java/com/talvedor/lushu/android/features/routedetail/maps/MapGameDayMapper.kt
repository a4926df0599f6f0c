/*
 * Turns a loosely shaped route JSON payload into a list of MapGameDay rows sorted by day. map
 * first runs the legacy pass, which finds a journey array through journeyItems and reads each
 * field from several alternative keys. It then overlays metrics from a top-level daySummaries
 * array when one exists. overviewJourneyId uses the same array search to pick a single journey id.
 * The object keeps no state between calls.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.features.routedetail.formatMetricDistanceMeters
import com.talvedor.lushu.android.features.routedetail.normalizeDriveDurationText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal object MapGameDayMapper {

    /**
     * Enrichment runs on the already sorted legacy list and never changes dayIndex, so the output
     * keeps the legacy order.
     */
    fun map(data: JsonElement?): List<MapGameDay> =
        mapLegacy(data).enrichFromDaySummaries(data)

    private fun List<MapGameDay>.enrichFromDaySummaries(data: JsonElement?): List<MapGameDay> {
        // Only a daySummaries array at the top level counts, not one inside a wrapper; without it
        // the legacy list is returned unchanged.
        val summaries = ((data as? JsonObject)?.get("daySummaries") as? JsonArray) ?: return this
        return map { day ->
            val summary = summaries.firstOrNull {
                JsonUtils.string(it, "journeyId", "id") == day.id
            } ?: summaries.firstOrNull {
                JsonUtils.int(it, "dayIndex") == day.dayIndex
            }
            if (summary == null) {
                day
            } else {
                // When metricsAvailable is missing or false, mileage keeps the legacy text and
                // poiCount becomes null.
                val metricsAvailable = JsonUtils.bool(summary, "metricsAvailable") == true
                // distanceMeters must parse as a positive Long, so values such as "0" or "12.5"
                // leave the legacy mileage in place.
                val meters = JsonUtils.string(summary, "distanceMeters")
                    ?.toLongOrNull()
                    ?.takeIf { metricsAvailable && it > 0L }
                // Duration priority is the trimmed summary text when metrics are available, then
                // non-blank legacy text, then the summary text even if it is empty.
                val rawDuration = JsonUtils.string(summary, "durationText")
                    ?.trim()
                    .orEmpty()
                // Falls back to the legacy text when it is not blank, otherwise keeps the summary text.
                val duration = rawDuration
                    .takeIf { metricsAvailable && it.isNotEmpty() }
                    ?: day.drivingDurationText.takeIf { it.isNotBlank() }
                    ?: rawDuration
                // poiCount comes only from the summary, and only when metrics are available and
                // the value is zero or more; a negative count becomes null.
                day.copy(
                    mileageText = meters?.let { formatMetricDistanceMeters(it) + " km" }
                        ?: day.mileageText,
                    drivingDurationText = normalizeDriveDurationText(duration),
                    poiCount = JsonUtils.int(summary, "poiCount")?.takeIf { metricsAvailable && it >= 0 }
                )
            }
        }
    }

    private fun mapLegacy(data: JsonElement?): List<MapGameDay> {
        // Results are sorted by dayIndex after mapping; sortedBy is stable, so equal day numbers
        // keep their input order.
        return journeyItems(data).mapIndexedNotNull { index, item ->
            val id = JsonUtils.string(item, "id", "journeyId") ?: return@mapIndexedNotNull null
            // A missing, zero or negative day number falls back to position plus one; for example,
            // the third item with dayIndex 0 becomes day 3.
            val dayIndex = JsonUtils.int(item, "dayIndex", "day", "sortOrder", "dayEn", "dayNumber")
                ?.takeIf { it > 0 }
                ?: index + 1
            // journeyType defaults to 1, and the title falls back to a label built from dayIndex
            // when no name key is present.
            MapGameDay(
                id = id,
                dateId = JsonUtils.string(item, "dateId", "dayId"),
                dayIndex = dayIndex,
                journeyType = JsonUtils.int(item, "journeyType", "type", "routeJourneyType", "journey_type") ?: 1,
                title = JsonUtils.string(item, "name", "title", "dateName", "routeTitle") ?: "第 $dayIndex 天",
                mileageText = item.metricText("km", "mileageText", "distanceText", "kilometerText", "mileage", "distance", "kilometer"),
                drivingDurationText = normalizeDriveDurationText(
                    item.metricText("小时", "drivingDurationText", "driveTimeText", "durationText", "drivingDuration", "driveTime", "duration")
                ),
                poiCount = null
            )
        }.sortedBy { it.dayIndex }
    }

    internal fun overviewJourneyId(data: JsonElement?): String? {
        // An explicit mainJourneyId wins; otherwise the first item whose dateId parses to zero,
        // such as "0" or "00", supplies its id. If that item has no id, the result is null and
        // later items are not tried.
        JsonUtils.string(data, "mainJourneyId")?.let { return it }
        return journeyItems(data).firstOrNull { item ->
            JsonUtils.string(item, "dateId", "dayId")?.toLongOrNull() == 0L
        }?.let { JsonUtils.string(it, "id", "journeyId") }
    }

    // Looks for a list under known keys first, then recurses into known wrapper objects.
    private fun journeyItems(data: JsonElement?): List<JsonElement> = when (data) {
        is JsonArray -> data
        is JsonObject -> {
            // The first key holding a JSON array wins, even if the array is empty; daySummaries is
            // tried last.
            val fields = listOf(
                "journeyList",
                "list",
                "rows",
                "records",
                "items",
                "journeys",
                "dateList",
                "dayList",
                "days",
                "daySummaries"
            )
            // Wrappers are searched recursively, and a wrapper that yields an empty list is
            // skipped so the next wrapper is tried.
            fields.firstNotNullOfOrNull { key -> (data[key] as? JsonArray) }
                ?: listOf("data", "result", "page", "payload", "routeJourney", "journey")
                    .firstNotNullOfOrNull { key ->
                        journeyItems(data[key]).takeIf { it.isNotEmpty() }
                    } ?: emptyList()
        }
        else -> emptyList()
    }

    /**
     * Returns the first usable value among keys, or an empty string when none is usable. Text
     * containing letters is returned as is. A plain positive number gets the unit appended, so
     * "1,200" with km becomes "1200 km". Blank, zero or unparsable values move on to the next key.
     */
    private fun JsonElement.metricText(unit: String, vararg keys: String): String {
        for (key in keys) {
            val rawText = JsonUtils.string(this, key)?.trim().orEmpty()
            if (rawText.isBlank()) continue
            if (rawText.any(Char::isLetter)) return rawText
            if (rawText.contains("小时") || rawText.contains("分钟")) return rawText
            rawText.replace(",", "").toDoubleOrNull()?.takeIf { it > 0.0 }?.let { value ->
                val formattedValue = if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()
                return "$formattedValue $unit"
            }
        }
        return ""
    }
}
