/*
 * Holds a server preview of an official route and turns an edited plan into a POST request that
 * builds a trip plan from that route. parse reads the server JSON, collecting each official point
 * once by id and joining target days to server days by clientDayKey. It keeps the route id,
 * preview version and original POI ids as the state that create later checks. create rejects any
 * target that adds a POI, repeats one or cites an unknown source day, then writes the body and
 * lists the official POIs the target dropped.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.util.UUID
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.putJsonArray

/**
 * originalPoiIds are the keys of the points map built in parse, and normalizations are the reason
 * texts from the server's normalization rows.
 */
data class Trip40OfficialPreview(
    val routeId: String?,
    val version: String?,
    val plan: Trip40Plan,
    val originalPoiIds: Set<String>,
    val normalizations: List<String>
) {
    /**
     * Most checks use require and throw IllegalArgumentException, and getValue-free lookups here
     * mean only the size check raises Trip40Fault. The key becomes requestId and defaults to a
     * fresh random UUID on each call.
     */
    @Throws(Trip40Fault::class)
    fun create(target: Trip40Plan, key: String = UUID.randomUUID().toString()): Trip40Request {
        val routeId = requireNotNull(routeId)
        // A null version fails here, as does any version that is not exactly 64 lowercase hex
        // characters.
        require(version?.matches(Regex("[a-f0-9]{64}")) == true)
        // associateBy keeps the last ref when two days share a sourceDayId.
        val sourceRefs = plan.days.flatMap { it.sourceRefs }.associateBy { it.sourceDayId }
        val ids = target.days.flatMap { day -> day.stops.map { it.poiId } }
        // Stops may be dropped but not added or repeated. For example, ids [a, b, a] fail the
        // distinct check, and an id outside originalPoiIds fails the second check.
        require(ids.distinct().size == ids.size && ids.all { it in originalPoiIds })
        val body = buildJsonObject {
            put("contractVersion", JsonPrimitive(4))
            put("rulesVersion", JsonPrimitive("trip4-20261024-v1"))
            put("requestId", JsonPrimitive(key))
            put("planName", JsonPrimitive(target.name))
            target.startDate?.let { put("startDate", JsonPrimitive(it.toString())) }
            put("routeId", JsonPrimitive(routeId))
            put("previewVersion", JsonPrimitive(version))
            put("targetStructure", buildJsonObject {
                putJsonArray("days") {
                    target.days.forEach { day ->
                        add(buildJsonObject {
                            require(day.id.length <= 64)
                            put("clientDayKey", JsonPrimitive(day.id))
                            put("title", JsonPrimitive(day.title))
                            put("freeDay", JsonPrimitive(day.free))
                            put("stayAgain", JsonPrimitive(day.stayAgain))
                            // Merges the day-level refs, the day's own sourceDayId and each stop's
                            // sourceDayId, with duplicates removed in first-seen order.
                            val observed = (day.sourceRefs.map { it.sourceDayId } + listOfNotNull(day.sourceDayId) + day.stops.mapNotNull { it.sourceDayId }).distinct()
                            require(observed.all { it in sourceRefs })
                            putJsonArray("sourceDayIds") { observed.forEach { add(JsonPrimitive(it)) } }
                            putJsonArray("stops") {
                                day.stops.forEach { stop ->
                                    require(stop.official)
                                    add(buildJsonObject { put("officialPoiId", JsonPrimitive(stop.poiId)); put("status", JsonPrimitive(stop.status)) })
                                }
                            }
                        })
                    }
                }
                // Set difference in original order. For example, originals {a, b, c} with kept [a,
                // c] give [b].
                putJsonArray("removedOfficialPoiIds") { (originalPoiIds - ids.toSet()).forEach { add(JsonPrimitive(it)) } }
            })
        }
        // The limit is 512 KiB of UTF-8 bytes of the serialized body. The message lambda throws
        // Trip40Fault itself, so callers get that fault and not IllegalArgumentException.
        require(body.toString().toByteArray(Charsets.UTF_8).size <= 524288) { throw Trip40Fault("REQUEST_TOO_LARGE", 413) }
        return Trip40Request("POST", "app/trip-plans/v4/from-route", body)
    }

    companion object {
        fun parse(body: JsonObject): Trip40OfficialPreview {
            val serverDayList = body.rows("days").map { it.jsonObject }
            // A server day without clientDayKey throws here.
            val serverDays = serverDayList.associateBy { requireNotNull(it.text("clientDayKey")) }
            val sources = body.rows("sources").map { item ->
                val source = item.jsonObject
                Trip40SourceRef(requireNotNull(source.text("sourceDayId")), requireNotNull(source.text("expectedContentVersion")), requireNotNull(source.text("expectedOrderVersion")))
            }.associateBy { it.sourceDayId }
            val points = linkedMapOf<String, Trip40Stop>()
            serverDayList.forEach { day ->
                val source = day.obj("source")
                day.rows("officialPoints").forEach { value ->
                    val stop = point(value.jsonObject, source)
                    // putIfAbsent keeps the first occurrence, so a POI listed on two days keeps
                    // the source of the earlier day.
                    points.putIfAbsent(stop.poiId, stop)
                }
            }
            val target = body.obj("targetStructure").rows("days").map { candidate ->
                val day = candidate.jsonObject
                // getValue throws if a target day names a clientDayKey the server days lack.
                // sourceDayIds and stop ids are resolved the same way.
                val serverDay = serverDays.getValue(requireNotNull(day.text("clientDayKey")))
                val source = serverDay.obj("source")
                val dayRefs = day.rows("sourceDayIds").map { value -> sources.getValue(value.jsonPrimitive.content) }
                val metrics = serverDay.obj("metrics")
                // Metrics are converted from meters to km and from seconds to minutes. For
                // example, 12500 m gives 12.5 km and 5400 s gives 90.0 minutes. A stop with no
                // status defaults to backup.
                Trip40Day(requireNotNull(day.text("clientDayKey")), day.text("title").orEmpty(), day.rows("stops").map { entry ->
                    val stopObject = entry.jsonObject
                    points.getValue(requireNotNull(stopObject.text("officialPoiId"))).copy(status = stopObject.text("status") ?: "backup")
                }, listOfNotNull(source.text("officialDayNumber")?.toIntOrNull()), free = day.flag("freeDay"), stayAgain = day.flag("stayAgain"), officialKm = metrics["distanceMeters"]?.jsonPrimitive?.doubleOrNull?.div(1000), officialMinutes = metrics["durationSeconds"]?.jsonPrimitive?.doubleOrNull?.div(60), sourceDayId = source.text("sourceDayId"), sourceContentVersion = source.text("sourceContentVersion"), officialOrderVersion = source.text("officialOrderVersion"), sourceRefs = dayRefs, sourceSummaries = listOf(Trip40ServerMapper.sourceInfo(source)))
            }
            // An empty target structure is rejected.
            require(target.isNotEmpty())
            val route = body.obj("route")
            // The plan name comes from route.sourceRouteTitle, then source.sourceRouteTitle, then
            // the fixed default text.
            return Trip40OfficialPreview(body.text("routeId"), body.text("previewVersion"), Trip40Plan(target, route.text("sourceRouteTitle") ?: body.obj("source").text("sourceRouteTitle") ?: "我的行程"), points.keys.toSet(), body.rows("normalization").mapNotNull { it.jsonObject.text("reason") })
        }

        /**
         * When no source object is passed, the point's own fields supply the route and day data.
         */
        fun point(value: JsonObject, source: JsonObject = value): Trip40Stop {
            val longitude = value["longitude"]?.jsonPrimitive?.doubleOrNull
            val latitude = value["latitude"]?.jsonPrimitive?.doubleOrNull
            // NaN or infinite coordinates fail the bound checks, and a missing value or a
            // coordinate system other than GCJ02 also makes the coordinates invalid.
            val coordinateValid = value.text("coordinateSystem") == "GCJ02" && longitude != null && latitude != null && abs(longitude) <= Double.MAX_VALUE && abs(latitude) <= Double.MAX_VALUE && longitude in -180.0..180.0 && latitude in -90.0..90.0
            val id = trip40Id(requireNotNull(value.text("officialPoiId")))
            // Missing coordinates are stored as 0.0, and coordinateValid marks them as invalid.
            // sourceContentVersion comes from the point itself, while the other source fields come
            // from the source object.
            return Trip40Stop("official-$id", value.text("title").orEmpty(), longitude ?: 0.0, latitude ?: 0.0, Trip40Rules.stopKind(value.text("poiType").orEmpty()), official = true, poiId = id, route = source.text("sourceRouteId"), officialDay = source.text("officialDayNumber")?.toIntOrNull(), gcj02 = true, coordinateValid = coordinateValid, identityKnown = true, sourceDayId = source.text("sourceDayId"), sourceContentVersion = value.text("sourceContentVersion"), officialOrderVersion = source.text("officialOrderVersion"))
        }
    }
}
