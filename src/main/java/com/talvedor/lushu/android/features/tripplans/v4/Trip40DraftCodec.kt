/*
 * Converts a Trip40Plan to and from a versioned JSON text, and merges official source data into a
 * draft plan. encode builds a JsonObject tree of plan, days, source refs and stops and turns it
 * into a string. decode parses that text under size limits, requires schema 1, and builds days and
 * stops through decodeDay and decodeStop using small helpers for optional strings, flags and int
 * lists. Stop description, accessible, accessKnown and day guides are never written, so a decoded
 * draft lacks them until hydrate copies them from a source plan.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object Trip40DraftCodec {
    fun encode(p: Trip40Plan): String = buildJsonObject {
        put("schema", 1)
        // The contract key is written only when known; decode sets coordinateContractKnown only on
        // an exact match, so an absent or different value reads back as false.
        if (p.coordinateContractKnown) put("coordinateContract", "GCJ02-v1")
        put("name", p.name)
        // planId is left out when null, while remark is always written, even when empty.
        p.planId?.let { put("planId", it) }; put("remark", p.remark)
        p.localId?.let { put("localId", it) }
        // LocalDate.toString gives the ISO form that LocalDate.parse in decode reads back.
        p.startDate?.let { put("date", it.toString()) }
        p.version?.let { put("version", it) }
        p.blankQuota?.let { put("quota", it) }
        put("days", buildJsonArray {
            p.days.forEach { day ->
                add(buildJsonObject {
                    put("id", day.id); put("title", day.title)
                    day.note?.let { put("note", it) }
                    day.startTime?.let { put("startTime", it) }
                    put("sourceRefs", buildJsonArray {
                        // Each ref becomes an object with keys day, content and order; decode
                        // turns any of them that is missing into an empty string.
                        day.sourceRefs.forEach { ref -> add(buildJsonObject { put("day", ref.sourceDayId); put("content", ref.contentVersion); put("order", ref.orderVersion) }) }
                    })
                    day.sourceDayId?.let { put("sourceDayId", it) }
                    day.sourceContentVersion?.let { put("sourceContentVersion", it) }
                    day.officialOrderVersion?.let { put("officialOrderVersion", it) }
                    put("free", day.free); put("stayAgain", day.stayAgain)
                    put("sources", buildJsonArray { day.sources.forEach { add(JsonPrimitive(it)) } })
                    // A null season is left out, and decode maps a missing or empty array to null,
                    // so an empty season list comes back as null.
                    day.season?.let { put("season", buildJsonArray { it.forEach { v -> add(JsonPrimitive(v)) } }) }
                    put("stops", buildJsonArray {
                        day.stops.forEach { s ->
                            add(buildJsonObject {
                                // Stop description, accessible and accessKnown are not written;
                                // decode sets accessible and accessKnown to false.
                                put("id", s.id); put("poiId", s.poiId); put("userNote", s.userNote)
                                put("stayMinutes", s.stayMinutes)
                                s.sourceDayId?.let { put("sourceDayId", it) }
                                s.sourceContentVersion?.let { put("sourceContentVersion", it) }
                                s.officialOrderVersion?.let { put("officialOrderVersion", it) }
                                put("name", s.name); put("lng", s.lng); put("lat", s.lat)
                                put("kind", s.kind); put("status", s.status)
                                put("official", s.official); put("coordinateValid", s.coordinateValid)
                                put("gcj02", s.gcj02); put("identityKnown", s.identityKnown)
                                put("navigationEnabled", s.navigationEnabled)
                                s.route?.let { put("route", it) }
                                // Inside a stop, the key day holds officialDay, which decodeStop
                                // reads back as an int.
                                s.officialDay?.let { put("day", it) }
                            })
                        }
                    })
                })
            }
        })
    }.toString()

    fun decode(text: String): Trip40Plan {
        // Text over 4,000,000 characters is rejected with IllegalArgumentException before any
        // parsing.
        require(text.length <= 4_000_000)
        val root = Json.parseToJsonElement(text).jsonObject
        // A missing schema gives null, which fails the check just as any number other than 1 does.
        require(root["schema"]?.jsonPrimitive?.int == 1)
        val rawDays = root.getValue("days").jsonArray
        // getValue throws when days is absent, and an empty days array fails the 1..1000 range.
        require(rawDays.size in 1..1000)
        val days = rawDays.map { decodeDay(it.jsonObject) }
        // A missing or JSON-null name makes the !! throw; names longer than 255 characters are
        // cut, and a missing remark becomes empty.
        return Trip40Plan(
            days = days,
            name = decodeStr(root, "name")!!.take(255), startDate = decodeStr(root, "date")?.let(LocalDate::parse),
            blankQuota = root["quota"]?.jsonPrimitive?.int, version = decodeStr(root, "version"),
            localId = decodeStr(root, "localId"), planId = decodeStr(root, "planId"),
            remark = decodeStr(root, "remark").orEmpty(), coordinateContractKnown = decodeStr(root, "coordinateContract") == "GCJ02-v1",
        )
    }

    private fun decodeDay(o: JsonObject): Trip40Day {
        val rawStops = o.getValue("stops").jsonArray
        // Unlike days, a day may have zero stops, up to 2000.
        require(rawStops.size <= 2000)
        val stops = rawStops.map { decodeStop(it.jsonObject) }
        // Only id is required here; title defaults to empty and the free and stayAgain flags
        // default to false.
        return Trip40Day(
            id = decodeStr(o, "id")!!, title = decodeStr(o, "title").orEmpty(), stops = stops,
            sources = decodeInts(o, "sources"), free = decodeFlag(o, "free", false),
            stayAgain = decodeFlag(o, "stayAgain", false),
            season = decodeInts(o, "season").takeIf { it.isNotEmpty() },
            sourceDayId = decodeStr(o, "sourceDayId"), sourceContentVersion = decodeStr(o, "sourceContentVersion"),
            officialOrderVersion = decodeStr(o, "officialOrderVersion"), note = decodeStr(o, "note"),
            startTime = decodeStr(o, "startTime"),
            sourceRefs = o.rows("sourceRefs").map { ref -> ref.jsonObject.let { Trip40SourceRef(decodeStr(it, "day").orEmpty(), decodeStr(it, "content").orEmpty(), decodeStr(it, "order").orEmpty()) } },
        )
    }

    /**
     * id, name, kind, status and poiId are required, and a missing lng, lat or official key throws
     * from getValue; navigationEnabled defaults to true, the other flags to false, and stayMinutes
     * to 0.
     */
    private fun decodeStop(o: JsonObject): Trip40Stop = Trip40Stop(
        id = decodeStr(o, "id")!!, name = decodeStr(o, "name")!!.take(255), lng = o.getValue("lng").jsonPrimitive.double, lat = o.getValue("lat").jsonPrimitive.double,
        kind = decodeStr(o, "kind")!!, status = decodeStr(o, "status")!!, official = o.getValue("official").jsonPrimitive.boolean,
        poiId = decodeStr(o, "poiId")!!, route = decodeStr(o, "route"), officialDay = o["day"]?.jsonPrimitive?.int,
        accessible = false,
        coordinateValid = decodeFlag(o, "coordinateValid", false), gcj02 = decodeFlag(o, "gcj02", false),
        accessKnown = false,
        identityKnown = decodeFlag(o, "identityKnown", false), userNote = decodeStr(o, "userNote").orEmpty(),
        stayMinutes = o["stayMinutes"]?.jsonPrimitive?.int ?: 0, sourceDayId = decodeStr(o, "sourceDayId"),
        sourceContentVersion = decodeStr(o, "sourceContentVersion"), officialOrderVersion = decodeStr(o, "officialOrderVersion"),
        navigationEnabled = decodeFlag(o, "navigationEnabled", true),
    )

    /**
     * Only an absent key yields the default; a JSON null or a non-boolean value throws from
     * boolean.
     */
    private fun decodeFlag(o: JsonObject, key: String, default: Boolean): Boolean = o[key]?.jsonPrimitive?.boolean ?: default
    /**
     * A JSON null gives null, a number or boolean gives its text, and an object or array throws
     * from jsonPrimitive.
     */
    private fun decodeStr(o: JsonObject, key: String): String? = o[key]?.jsonPrimitive?.contentOrNull
    /**
     * A missing key gives an empty list; every element must parse as an int.
     */
    private fun decodeInts(o: JsonObject, key: String): List<Int> = o[key]?.jsonArray?.map { it.jsonPrimitive.int } ?: emptyList()

    /** Distinct routes referenced by this day's stops. */
    private fun Trip40Day.routes(): Set<String> = stops.mapNotNull { it.route }.toSet()

    /**
     * Copies official stop details into draft stops by POI id and gathers guides from the matching
     * source day and from source days sharing a route and a source with the draft day.
     */
    fun hydrate(draft: Trip40Plan, source: Trip40Plan): Trip40Plan {
        // When a poiId occurs in several source stops, associateBy keeps the last one.
        val officialStops = source.days.flatMap { it.stops }.associateBy { it.poiId }
        // Quota and planId are always taken from the source, even when the source value is null.
        val quota = source.blankQuota
        val planId = source.planId
        // Stops without a source match stay unchanged. A source day adds its guides when it has
        // the same id, or when it shares a route and at least one source number. For example, a
        // draft day with routes {A} and sources [3] takes guides from a day with routes {A, B} and
        // sources [3, 5], but not from one with sources [5]. distinct drops repeats.
        return draft.copy(blankQuota = quota, planId = planId, days = draft.days.map { day ->
            day.copy(
                stops = day.stops.map { stop -> officialStops[stop.poiId]?.let { stop.copy(description = it.description, accessible = it.accessible, accessKnown = it.accessKnown, identityKnown = it.identityKnown, sourceDayId = it.sourceDayId, sourceContentVersion = it.sourceContentVersion, officialOrderVersion = it.officialOrderVersion, navigationEnabled = it.navigationEnabled) } ?: stop },
                guides = source.days.filter { it.id == day.id || (it.routes().intersect(day.routes()).isNotEmpty() && it.sources.any { s -> s in day.sources }) }.flatMap { it.guides }.distinct(),
            )
        })
    }
}
