/*
 * Wraps a JSON request function to call the trip plan service: each method builds a path, query or
 * body, sends it through wire.request, and turns the JSON reply into a Trip40 value or passes it
 * back raw. Inputs are checked with require before anything is sent, so a bad id, key or revision
 * fails locally with IllegalArgumentException. Reads such as capabilities, season, detail,
 * previews and metrics go out at once. Changes are two steps: edit and create only build a
 * Trip40Request, which execute then sends. routeBody and edit put a requestId key in the body, and
 * receipt later looks up a command by that same key. open starts an edit session whose id and
 * revision feed edit and close.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Holds no state of its own; every call goes through the shared wire.
 */
class Trip40Api(val wire: Trip40Wire) {
    suspend fun capabilities(): Trip40Capabilities {
        val response = wire.request("GET", "app/trip-plans/v4/capabilities").jsonObject
        // The reply must declare contract 4 and exactly the rules string this client sends in its
        // bodies; anything else fails before the other fields are read.
        if (response.number("contractVersion") != 4 || response.text("rulesVersion") != "trip4-20261024-v1") {
            throw Trip40Fault("RULES_VERSION_UNSUPPORTED")
        }
        // A reply with no maxDays is reported as an unavailable service with status 503, not as a
        // parse error.
        val maxDays = response.obj("blankQuota").number("maxDays")
            ?: throw Trip40Fault("CAPABILITIES_UNAVAILABLE", http = 503)
        require(maxDays > 0)
        val routing = response.obj("features").flag("routing")
        // Only keys whose value is the JSON boolean true count as enabled, so a string "true" or a
        // false value is left out.
        val enabled = response.obj("features").filterValues { it.jsonPrimitive.booleanOrNull == true }.keys
        return Trip40Capabilities(routing, maxDays, enabled)
    }

    suspend fun season(guideId: String): Trip40SeasonInfo {
        // Accepts 1 to 10 digits with no leading zero, capped at the signed 32-bit maximum:
        // "2147483647" passes, "2147483648" and "0" fail.
        require(guideId.matches(Regex("[1-9][0-9]{0,9}")) && guideId.toLong() <= 2_147_483_647L)
        return Trip40Seasons.parse(
            guideId,
            wire.request(
                "GET",
                "routesguides/getRoutesGuidesDetail",
                query = mapOf("guideId" to guideId),
            ),
        )
    }

    suspend fun detail(id: String): Trip40Plan =
        Trip40ServerMapper.plan(
            wire.request("GET", "app/trip-plans/v4/${trip40Id(id)}").jsonObject,
        )

    suspend fun open(id: String): Trip40Session {
        // Opens a session with an empty JSON body; a reply missing editSessionId or revision makes
        // requireNotNull throw.
        val response = wire.request("POST", "app/trip-plans/v4/${trip40Id(id)}/edit-sessions", buildJsonObject {}).jsonObject
        return Trip40Session(
            requireNotNull(response.text("editSessionId")),
            requireNotNull(response.text("revision")),
        )
    }

    suspend fun session(id: String, editSessionId: String): Trip40Undo = undo(
        wire.request("GET", "app/trip-plans/v4/${trip40Id(id)}/edit-sessions/$editSessionId").jsonObject,
    )

    suspend fun close(id: String, editSessionId: String) {
        // The session id must parse as a UUID before the DELETE is sent.
        require(runCatching { java.util.UUID.fromString(editSessionId) }.isSuccess)
        wire.request("DELETE", "app/trip-plans/v4/${trip40Id(id)}/edit-sessions/$editSessionId")
    }

    suspend fun sources(kind: String, keyword: String, cursor: String = "0", routeId: String? = null): List<JsonObject> {
        // Any kind outside these three is rejected before the request is sent.
        require(kind in setOf("ROUTE", "DAY", "POI"))
        return wire.request(
            "GET",
            "app/trip-plans/v4/official-sources",
            query = buildMap {
                put("kind", kind); put("keyword", keyword); put("cursor", cursor)
                // The route filter goes into the query only when a routeId is given.
                if (routeId != null) put("routeId", trip40Id(routeId))
            },
        ).jsonArray.map { it.jsonObject }
    }

    suspend fun mapPlaceResults(keyword: String): Trip40SearchResults {
        require(keyword.isNotBlank() && keyword.length <= 80)
        // A reply that is not an array counts as an unavailable search, and more than the 20 rows
        // asked for fails the require.
        val rows = (wire.request(
            "GET",
            "app/trip-plans/poi-search",
            query = mapOf("keyword" to keyword, "pageNum" to "1", "pageSize" to "20"),
        ) as? JsonArray ?: throw Trip40Fault("PLACE_SEARCH_UNAVAILABLE")).apply { require(size <= 20) }
        // A linked map keeps labels in row order, and putIfAbsent keeps the first label seen for
        // each key.
        val labels = linkedMapOf<String, String>()
        // Rows with an invalid id, title or coordinate are skipped rather than failing the whole search.
        val items = rows.mapNotNull { element ->
            val row = element as? JsonObject ?: return@mapNotNull null
            // The id must be a JSON string of 1 to 100 letters, digits, underscores or hyphens.
            val externalId = (row["amapPoiId"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,100}")) } ?: return@mapNotNull null
            val title = (row["title"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= 255 } ?: return@mapNotNull null
            fun JsonObject.coordinate(name: String): Double? =
                ((this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull)?.takeIf { value ->
                    kotlin.math.abs(value) <= Double.MAX_VALUE
                }
            val longitude = row.coordinate("longitude") ?: return@mapNotNull null
            val latitude = row.coordinate("latitude") ?: return@mapNotNull null
            // Values that are finite but off the globe are dropped too, for example a longitude of
            // 200.0.
            if (longitude !in -180.0..180.0 || latitude !in -90.0..90.0) return@mapNotNull null
            val address = (row["address"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.trim()?.take(300).orEmpty()
            // A blank address leaves just the fixed label text; otherwise the address follows it
            // after " · ".
            val label = listOf("地图地点", address).filter { it.isNotBlank() }.joinToString(" · ")
            labels.putIfAbsent("amap:$externalId", label)
            Trip40Stop(
                "amap:$externalId", title, longitude, latitude,
                Trip40Rules.stopKind(row.text("typeName") ?: row.text("type").orEmpty(), custom = true),
                poiId = externalId,
                identityKnown = true,
            )
        }.distinctBy { it.poiId }
        return Trip40SearchResults(places = items, pointContexts = labels)
    }

    // Pages through all official days of a route, using the last sourceDayId as the next cursor.
    suspend fun directory(routeId: String): List<JsonObject> = buildList {
        // "0" asks for the first page; later pages start after the last numeric day id seen.
        var cursor = "0"
        do {
            val page = sources("DAY", "", cursor, routeId)
            addAll(page)
            // A page with fewer than 50 rows is read as the last one, so the loop stops without
            // another request.
            if (page.size < 50) break
            // The "journey:" prefix is removed, for example "journey:120" becomes cursor "120".
            val next = page.last().text("sourceDayId")?.removePrefix("journey:")
                ?: throw Trip40Fault("OFFICIAL_CANDIDATE_INCOMPLETE")
            // The cursor must strictly grow, so a reply that repeats or goes back stops the loop
            // instead of looping forever; a non-numeric id throws from toLong.
            require(next.toLong() > cursor.toLong())
            cursor = next
            // The loop stops once more than 10,000 rows have been gathered.
            require(size <= 10_000)
        } while (true)
    }

    suspend fun previewRoute(id: String): Trip40OfficialPreview =
        Trip40OfficialPreview.parse(
            wire.request("GET", "app/trip-plans/v4/official-routes/${trip40Id(id)}/preview").jsonObject,
        )

    suspend fun previewDay(id: String): Trip40OfficialPreview {
        // Day ids keep their prefix here and must look like "journey:12", with no leading zero.
        require(id.matches(Regex("journey:[1-9][0-9]*")))
        return Trip40OfficialPreview.parse(
            wire.request("GET", "app/trip-plans/v4/official-days/$id/preview").jsonObject,
        )
    }

    suspend fun previewPoint(id: String): Trip40Stop =
        Trip40OfficialPreview.point(
            wire.request("GET", "app/trip-plans/v4/official-pois/${trip40Id(id)}/preview").jsonObject,
        )

    suspend fun officialContent(id: String, stop: String): JsonObject = wire.request(
        "GET", "app/trip-plans/v4/${trip40Id(id)}/stops/${trip40Id(stop)}/official-content",
    ).jsonObject

    suspend fun guides(id: String, day: String): List<JsonObject> = wire.request(
        "GET",
        "app/trip-plans/v4/${trip40Id(id)}/days/${trip40Id(day)}/official-guides",
    ).jsonArray.map { it.jsonObject }

    suspend fun metrics(id: String, day: String): Trip40Metric = wire.request(
        "GET",
        "app/trip-plans/v4/${trip40Id(id)}/days/${trip40Id(day)}/metrics",
    ).jsonObject.let { response ->
        fun JsonObject.decimal(name: String) = this[name]?.jsonPrimitive?.doubleOrNull
        // Arguments are positional, so their order must follow the Trip40Metric constructor: the
        // connection distance sits between the two source strings and inputHash.
        Trip40Metric(
            response.text("status").orEmpty(),
            response.flag("estimated"),
            response.decimal("distanceMeters"),
            response.decimal("durationSeconds"),
            response.text("distanceSource").orEmpty(),
            response.text("durationSource").orEmpty(),
            response.obj("connection").decimal("distanceMeters"),
            response.text("inputHash"),
            response.obj("connection").decimal("durationSeconds"),
            response.text("planId"),
            response.text("dayId"),
            response.text("revisionAtCapture"),
            response.text("officialContentVersion"),
        )
    }

    suspend fun routingPolicy(id: String): JsonObject = wire.request(
        "GET", "app/trip-plans/v4/${trip40Id(id)}/routing-policy",
    ).jsonObject

    fun routeBody(revision: String, force: Boolean, days: Set<String>?, key: String = UUID.randomUUID().toString()): JsonObject {
        // The revision is "0" or up to 19 digits with no leading zero. The key allows only the
        // characters that receipt also accepts, so a command can be looked up again by its key.
        require(revision.matches(Regex("0|[1-9][0-9]{0,18}"))); require(key.matches(Regex("[A-Za-z0-9._:-]{1,64}")))
        // When days is given it must hold 1 to 20 ids; null leaves dayIds out of the body.
        days?.let { require(it.size in 1..20) }
        return buildJsonObject {
            put("contractVersion", 4); put("rulesVersion", "trip4-20261024-v1")
            put("expectedRevision", revision); put("requestId", key); put("force", force)
            days?.let { put("dayIds", buildJsonArray { it.forEach { id -> add(trip40Id(id)) } }) }
        }
    }

    suspend fun calculateRoutes(id: String, body: JsonObject): JsonObject =
        wire.request("POST", "app/trip-plans/v4/${trip40Id(id)}/routes/calculate", body).jsonObject

    suspend fun execute(request: Trip40Request): JsonObject =
        wire.request(request.method, request.path, request.body).jsonObject

    suspend fun receipt(id: String, key: String): JsonObject {
        // Same key pattern as the requestId in routeBody and edit.
        require(key.matches(Regex("[A-Za-z0-9._:-]{1,64}")))
        return wire.request("GET", "app/trip-plans/v4/${trip40Id(id)}/commands/$key").jsonObject
    }

    /**
     * Only builds the request; nothing is sent until it is passed to execute.
     */
    fun edit(
        id: String, revision: String, session: String, suffix: String, data: JsonObject,
        method: String = "POST", key: String = UUID.randomUUID().toString(),
    ): Trip40Request {
        require(revision.matches(Regex("0|[1-9][0-9]{0,18}")))
        require(runCatching { java.util.UUID.fromString(session) }.isSuccess)
        // The suffix must be one of the fixed actions or a day content path such as
        // "days/7/content"; "days/07/content" is rejected.
        require(suffix in setOf("commands", "structure/apply", "official-stops", "official-days", "undo", "redo") ||
            suffix.matches(Regex("days/[1-9][0-9]*/content")))
        return Trip40Request(
            method = method,
            path = "app/trip-plans/v4/${trip40Id(id)}/$suffix",
            body = buildJsonObject {
                put("contractVersion", 4); put("rulesVersion", "trip4-20261024-v1")
                // expectedRevision and editSessionId tie the change to the revision and session
                // returned by open.
                put("expectedRevision", revision); put("requestId", key); put("editSessionId", session)
                put("data", data)
            },
            planId = id,
        )
    }

    /**
     * With no journey this posts to "blank" with initialDays; with a journey it posts to
     * "from-route" with routeId, and initialDays is not sent.
     */
    fun create(name: String, date: LocalDate?, initialDays: Int = 1, journey: String? = null, key: String = UUID.randomUUID().toString()) =
        Trip40Request(
            "POST", "app/trip-plans/v4/" + if (journey == null) "blank" else "from-route",
            buildJsonObject {
                put("contractVersion", 4); put("rulesVersion", "trip4-20261024-v1")
                put("requestId", key); put("planName", name)
                // startDate is sent in ISO form, for example "2024-03-05", and only when a date is
                // given.
                if (date != null) put("startDate", date.toString())
                if (journey == null) put("initialDays", initialDays) else put("routeId", trip40Id(journey))
            },
        )

    companion object {
        // Shared by session to read the undo and redo flags and expiry texts from a session reply.
        fun undo(o: JsonObject) = Trip40Undo(
            o.flag("undoAvailable"), o.flag("redoAvailable"), o.text("undoExpiresAt"), o.text("redoExpiresAt"),
        )
    }
}
