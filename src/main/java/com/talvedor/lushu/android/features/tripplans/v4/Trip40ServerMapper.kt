/*
 * Turns the server's JSON plan into a Trip40Plan: plan walks each day row, maps its stop rows into
 * Trip40Stop values, wraps them in a Trip40Day, then assembles the plan. The object holds no
 * state. sourceInfo builds each day's source summaries, and navigationEnabled reads one stop's
 * navigation flag. Bad input fails fast with IllegalArgumentException from require or
 * requireNotNull. So a wrong rules version, a missing id, a malformed revision or an invalid
 * navigation flag rejects the whole plan, not just one day or stop.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.time.LocalDate
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Trip40ServerMapper {
    fun plan(root: JsonObject): Trip40Plan {
        // The rules version must equal this exact string; any other value, or none, stops mapping
        // before the plan id is read.
        require(root.text("rulesVersion") == "trip4-20261024-v1")
        val id = trip40Id(requireNotNull(root.text("planId")))
        // Revision must be a non-negative decimal without leading zeros.
        val revision = requireNotNull(root.text("revision")).also { require(it.matches(Regex("""0|[1-9][0-9]{0,18}"""))) }
        val days = root.rows("days").map { dayRow ->
            val day = dayRow.jsonObject
            val dayId = trip40Id(requireNotNull(day.text("dayId")))
            // Only entries whose officialDayNumber parses as an Int are kept, so the values "3"
            // and "x" give [3]. This list can therefore be shorter than sourceSummaries, which
            // maps every entry.
            val summaries = day.rows("sourceSummaries").mapNotNull { it.jsonObject.text("officialDayNumber")?.toIntOrNull() }
            val stops = day.rows("stops").map { stopRow ->
                val stop = stopRow.jsonObject
                val source = stop.obj("source")
                val gcjLngValue = stop["gcjLongitude"]?.jsonPrimitive?.doubleOrNull
                val gcjLatValue = stop["gcjLatitude"]?.jsonPrimitive?.doubleOrNull
                // GCJ is used only when both values are numbers and in range. Longitude 200.0 with
                // latitude 30.0 fails, so both coordinates fall back.
                val hasCurrentGcj = gcjLngValue != null && gcjLatValue != null && gcjLngValue in -180.0..180.0 && gcjLatValue in -90.0..90.0
                // Fall back to the plain coordinates when the GCJ pair is missing or out of range.
                val effectiveLng = if (hasCurrentGcj) gcjLngValue else stop["longitude"]?.jsonPrimitive?.doubleOrNull
                // Latitude follows the same decision as longitude, so the pair never mixes GCJ and
                // plain values.
                val effectiveLat = if (hasCurrentGcj) gcjLatValue else stop["latitude"]?.jsonPrimitive?.doubleOrNull
                // A stop counts as official when it has an officialPoiId or its sourceType is
                // official_poi; identityKnown below is false only in the second case, when the id
                // is absent.
                val isOfficial = stop.text("officialPoiId") != null || stop.text("sourceType") == "official_poi"
                // Missing coordinates become 0.0, but coordinateValid checks the effective pair,
                // so such a stop is marked invalid. Official stops without contentAccess get an
                // empty description and accessible false. poiId prefers officialPoiId, then
                // amapPoiId, then the stop id.
                Trip40Stop(
                    id = trip40Id(requireNotNull(stop.text("id"))),
                    name = stop.text("title").orEmpty(),
                    lng = effectiveLng ?: 0.0,
                    lat = effectiveLat ?: 0.0,
                    kind = Trip40Rules.stopKind(stop.text("poiType").orEmpty(), !isOfficial),
                    status = stop.text("stopStatus") ?: "backup",
                    official = isOfficial,
                    poiId = stop.text("officialPoiId") ?: stop.text("amapPoiId") ?: stop.text("id").orEmpty(),
                    route = source.text("sourceRouteId"),
                    description = if (isOfficial && !stop.flag("contentAccess")) "" else stop.text("description").orEmpty(),
                    accessible = !isOfficial || stop.flag("contentAccess"),
                    coordinateValid = effectiveLng != null && effectiveLat != null && effectiveLng in -180.0..180.0 && effectiveLat in -90.0..90.0,
                    gcj02 = true,
                    accessKnown = true,
                    identityKnown = !isOfficial || stop.text("officialPoiId") != null,
                    userNote = stop.text("userNote").orEmpty(),
                    stayMinutes = stop.number("stayMinutes") ?: 0,
                    sourceDayId = source.text("sourceDayId"),
                    sourceContentVersion = source.text("sourceContentVersion"),
                    officialOrderVersion = source.text("officialOrderVersion"),
                    navigationEnabled = navigationEnabled(stop),
                )
            }
            // The day's source ids and versions come from its nested source object; in sourceRefs,
            // missing fields become empty strings.
            Trip40Day(
                id = dayId,
                title = day.text("title").orEmpty(),
                stops = stops,
                sources = summaries,
                free = day.flag("freeDay"),
                stayAgain = day.flag("stayAgain"),
                sourceDayId = day.obj("source").text("sourceDayId"),
                sourceContentVersion = day.obj("source").text("sourceContentVersion"),
                officialOrderVersion = day.obj("source").text("officialOrderVersion"),
                serverDerived = true,
                originStopId = day.text("originStopId"),
                effectiveLodgingStopId = day.text("effectiveLodgingStopId"),
                returnStopId = day.text("returnStopId"),
                note = day.text("note"),
                startTime = day.text("startTime"),
                sourceRefs = day.obj("source").rows("guideSources").map { it.jsonObject }.map { Trip40SourceRef(it.text("sourceDayId").orEmpty(), it.text("sourceContentVersion").orEmpty(), it.text("officialOrderVersion").orEmpty()) },
                sourceSummaries = day.rows("sourceSummaries").map { sourceInfo(it.jsonObject) },
            )
        }
        // startDate parses only the first ten characters as an ISO date, so a value with a
        // trailing time part still parses. blankQuota is read only when originType is BLANK and is
        // null otherwise.
        return Trip40Plan(
            name = root.text("name").orEmpty(),
            startDate = root.text("startDate")?.let { LocalDate.parse(it.take(10)) },
            blankQuota = if (root.text("originType") == "BLANK") root.obj("quota").number("maxDays") else null,
            version = revision,
            planId = id,
            remark = root.text("remark").orEmpty(),
            days = days,
        )
    }

    /**
     * state falls back to SOURCE_UNAVAILABLE when metadataState is absent. dayNumber stays text
     * here, unlike the Int list that plan builds.
     */
    fun sourceInfo(source: JsonObject): Trip40SourceInfo = Trip40SourceInfo(
        routeId = source.text("sourceRouteId"),
        routeTitle = source.text("sourceRouteTitle"),
        sourceDayId = source.text("sourceDayId"),
        dayTitle = source.text("sourceDayTitle"),
        dayNumber = source.text("officialDayNumber"),
        state = source.text("metadataState") ?: "SOURCE_UNAVAILABLE",
        hasAccess = source.flag("hasFullAccess"),
        importedVersion = source.text("importedContentVersion"),
        currentVersion = source.text("sourceContentVersion"),
    )

    /**
     * An absent key or JSON null means enabled. Otherwise the value must be the number 0 or 1,
     * giving false or true. A string such as "1", the number 2 or an object fails require and
     * aborts the whole plan.
     */
    fun navigationEnabled(stop: JsonObject): Boolean {
        val value = stop["navigationEnabled"]
        // Only the numbers 0 and 1 are accepted; strings are rejected.
        return value == null || value == JsonNull || (value as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull.let { number ->
            require(number in setOf(0, 1))
            number == 1
        }
    }
}
