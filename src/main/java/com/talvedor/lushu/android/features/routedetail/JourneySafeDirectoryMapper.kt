/*
 * Turns a loosely typed JSON payload into a JourneySafeDirectory, rejecting values that are not
 * strictly shaped instead of coercing them. map walks the daySummaries array, reads each field
 * through the strict helpers below, and builds one JourneyDaySummary per element; mapLockedSummary
 * does the same for the optional lockedSummary object. The helpers return null on a wrong type,
 * quoting, sign or range, so bad fields become null rather than throwing. Metric fields are kept
 * only when the flag is true and every metric parsed.
 */
package com.talvedor.lushu.android.features.routedetail

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object JourneySafeDirectoryMapper {
    /**
     * Returns null when the payload is not an object, when daySummaries is missing or not an
     * array, or when the array is empty; an element that is not an object still yields a locked
     * day with default values.
     */
    fun map(payload: JsonElement?): JourneySafeDirectory? {
        val root = payload as? JsonObject ?: return null
        val days = (root["daySummaries"] as? JsonArray)?.mapIndexed { index, item ->
            val day = item as? JsonObject
            val id = day?.get("journeyId").strictPositiveJsonInteger()
            val dayIndex = day?.get("dayIndex").strictPositiveJsonInteger()?.toIntExactOrNull()
            val dateId = day?.get("dateId").strictPositiveJsonInteger()?.toIntExactOrNull()
            // A day without a journey id is always treated as locked.
            val locked = day?.get("locked").strictBoolean() != false || id == null
            val distance = day?.get("distanceMeters").strictDecimalString(positive = true)
            val poiCount = day?.get("poiCount").strictNonNegativeJsonInteger()?.toIntExactOrNull()
            val guideWordCount = day?.get("guideWordCount").strictDecimalString(positive = false)
            // Metrics are only exposed when flagged available and all values are valid.
            val metricsAvailable = day?.get("metricsAvailable").strictBoolean() == true &&
                distance != null && poiCount != null && guideWordCount != null
            JourneyDaySummary(
                journeyId = id,
                dayIndex = dayIndex ?: index + 1,
                dateId = dateId,
                title = day?.get("title").strictString(),
                durationText = day?.get("durationText").strictString(),
                distanceMeters = distance.takeIf { metricsAvailable },
                poiCount = poiCount.takeIf { metricsAvailable },
                guideWordCount = guideWordCount.takeIf { metricsAvailable },
                metricsAvailable = metricsAvailable,
                locked = locked,
            )
        } ?: return null
        if (days.isEmpty()) return null
        // A malformed lockedSummary becomes null without discarding the days.
        return JourneySafeDirectory(days, root["lockedSummary"]?.mapLockedSummary())
    }

    private fun JsonElement.mapLockedSummary(): JourneyLockedSummary? {
        val summary = this as? JsonObject ?: return null
        // lockedDayCount is mandatory: without a valid count the whole summary is dropped.
        val count = summary["lockedDayCount"].strictNonNegativeJsonInteger()?.toIntExactOrNull() ?: return null
        val lockedPoiCount = summary["lockedPoiCount"].strictNonNegativeJsonInteger()?.toIntExactOrNull()
        val guideWordCount = summary["lockedGuideWordCount"].strictDecimalString(positive = false)
        val metricsAvailable = summary["metricsAvailable"].strictBoolean() == true &&
            lockedPoiCount != null && guideWordCount != null
        return JourneyLockedSummary(
            lockedDayCount = count,
            metricsAvailable = metricsAvailable,
            lockedPoiCount = lockedPoiCount.takeIf { metricsAvailable },
            lockedGuideWordCount = guideWordCount.takeIf { metricsAvailable },
        )
    }

    private fun JsonElement?.strictString(): String? =
        (this as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.trim()?.takeIf(String::isNotEmpty)

    private fun JsonElement?.strictBoolean(): Boolean? =
        (this as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.content?.toBooleanStrictOrNull()

    private fun JsonElement?.strictPositiveJsonInteger(): Long? =
        strictJsonInteger()?.takeIf { it > 0L }

    private fun JsonElement?.strictNonNegativeJsonInteger(): Long? =
        strictJsonInteger()?.takeIf { it >= 0L }

    // Accepts only unquoted JSON numbers made of digits.
    private fun JsonElement?.strictJsonInteger(): Long? {
        val number = this as? JsonPrimitive ?: return null
        // The regex excludes signs, fractions and exponents, so 3.0, -1 and 1e2 all give null;
        // toLongOrNull then rejects digit strings beyond the Long range.
        if (number.isString || !DECIMAL.matches(number.content)) return null
        return number.content.toLongOrNull()
    }

    // Accepts only quoted JSON strings made of digits.
    private fun JsonElement?.strictDecimalString(positive: Boolean): Long? {
        val number = this as? JsonPrimitive ?: return null
        if (!number.isString || !DECIMAL.matches(number.content)) return null
        val value = number.content.toLongOrNull() ?: return null
        // With positive set, only values above zero pass; otherwise zero is allowed too, so "0" is
        // kept for guideWordCount but not for distanceMeters.
        return value.takeIf { positive && it > 0L || !positive && it >= 0L }
    }

    /**
     * Values above Int.MAX_VALUE become null instead of wrapping; every caller passes only
     * non-negative values.
     */
    private fun Long.toIntExactOrNull(): Int? = takeIf { it <= Int.MAX_VALUE }?.toInt()

    private val DECIMAL = Regex("[0-9]+")
}
