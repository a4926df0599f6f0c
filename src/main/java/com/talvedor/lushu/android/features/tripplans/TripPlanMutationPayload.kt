/*
 * Builds kotlinx JSON objects for trip-plan mutations: base info, days, checklist items, and stops
 * from notes, official POIs or map POIs, plus stop edits and moves. Most free text is trimmed.
 * Booleans go out as 1 or 0 rather than JSON booleans. User-facing stop statuses pass through
 * backendStopStatus before being written.
 */
package com.talvedor.lushu.android.features.tripplans

import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object TripPlanMutationPayload {
    fun baseInfo(
        planName: String,
        startDate: String,
        peopleCount: Int,
        carCount: Int,
        remark: String,
    ): JsonObject = buildJsonObject {
        put("planName", planName.trim())
        put("startDate", startDate.trim())
        put("peopleCount", peopleCount)
        put("carCount", carCount)
        put("remark", remark.trim())
    }

    fun day(dayIndex: Int, title: String, startTime: String, note: String): JsonObject =
        buildJsonObject {
            put("dayIndex", dayIndex)
            put("dayTitle", title.trim())
            put("startTime", startTime.trim())
            put("note", note.trim())
        }

    fun customChecklist(title: String): JsonObject = buildJsonObject {
        put("itemTitle", title.trim())
        put("category", "自定义")
    }

    fun checklistChecked(checked: Boolean): JsonObject = buildJsonObject {
        put("isChecked", if (checked) 1 else 0)
    }

    fun noteStop(title: String, sortOrder: Int): JsonObject = buildJsonObject {
        put("sourceType", "note")
        put("title", title.trim())
        put("stopStatus", "planned")
        put("sortOrder", sortOrder)
        // Note stops start with an empty userNote and navigation turned off.
        put("userNote", "")
        put("navigationEnabled", 0)
    }

    fun stop(stop: TripPlanStopItem, status: String = stop.status, sortOrder: Int? = null): JsonObject =
        buildJsonObject {
            put("title", stop.title)
            // A blank status leaves out stopStatus entirely. Otherwise the status is mapped, so
            // "Skip" becomes "skipped".
            status.takeIf { it.isNotBlank() }?.let { put("stopStatus", it.backendStopStatus()) }
            put("navigationEnabled", if (stop.navigationEnabled) 1 else 0)
            // sortOrder is written only when one is passed; with the default null the key is
            // absent.
            sortOrder?.let { put("sortOrder", it) }
        }

    fun officialStop(candidate: TripPlanPoiCandidate, sortOrder: Int): JsonObject = buildJsonObject {
        // Official stops carry only the POI id, the status and the order; no title or coordinates.
        put("officialPoiId", candidate.officialPoiId)
        put("stopStatus", "planned")
        put("sortOrder", sortOrder)
    }

    fun amapStop(candidate: TripPlanPoiCandidate, sortOrder: Int): JsonObject = buildJsonObject {
        put("sourceType", "custom_point")
        put("amapPoiId", candidate.amapPoiId)
        put("title", candidate.title.trim())
        put("address", candidate.address.trim())
        // Missing coordinates leave their keys out instead of writing JSON null.
        candidate.longitude?.let { put("longitude", it) }
        candidate.latitude?.let { put("latitude", it) }
        put("stopStatus", "planned")
        // The same planned status is written under both stopStatus and status.
        put("status", "planned")
        put("sortOrder", sortOrder)
        // userNote falls back to poiType when summary is blank. For example, an empty summary with
        // poiType "museum" gives "museum".
        put("userNote", candidate.summary.ifBlank { candidate.poiType }.trim())
        put("navigationEnabled", 1)
    }

    fun moveStop(targetDayId: Long, sortOrder: Int, stopStatus: String? = null): JsonObject =
        buildJsonObject {
            put("targetDayId", targetDayId)
            // The order is clamped to at least 1, so 0 or -3 are sent as 1.
            put("sortOrder", sortOrder.coerceAtLeast(1))
            // As in stop(), a null or blank status leaves out the stopStatus key.
            stopStatus?.takeIf { it.isNotBlank() }?.let { put("stopStatus", it.backendStopStatus()) }
        }

    /**
     * Matching ignores case using Locale.ROOT. Unrecognised values, such as "planned" or "backup",
     * pass through in their original case.
     */
    private fun String.backendStopStatus(): String = when (lowercase(Locale.ROOT)) {
        "skip" -> "skipped"
        "maybe" -> "backup"
        "go" -> "planned"
        else -> this
    }
}
