/*
 * Implements Trip40Catalog on top of Trip40Api by fetching server JSON rows and mapping them into
 * Trip40 routes, days, stops, guides and search results. Most reads also record each route's
 * full-access flag in the shared `access` map, and canRead answers only from that map, so a route
 * reads as unreadable until some earlier call has seen it with access. introduction and guides
 * need planId and throw when it is null. reverse uses the optional addressLookup for the stop
 * name.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonObject

class Trip40ServerCatalog(
    private val api: Trip40Api,
    private val planId: String? = null,
    private val addressLookup: (suspend (Double, Double) -> String?)? = null
) : Trip40Catalog {
    /**
     * Maps a route id to the last access flag seen for it; later responses overwrite earlier ones.
     */
    private val access = mutableMapOf<String, Boolean>()
    override val planBoundContent = true
    override suspend fun blankQuota() = api.capabilities().blankQuota
    private fun routeRow(o: JsonObject): Trip40OfficialRoute {
        // Falls back to sourceRouteId when routeId is absent; requireNotNull throws
        // IllegalArgumentException if both are missing.
        val routeId = trip40Id(requireNotNull(o.text("routeId") ?: o.text("sourceRouteId")))
        access[routeId] = o.flag("hasFullAccess")
        return Trip40OfficialRoute(
            id = routeId,
            title = o.text("sourceRouteTitle").orEmpty(),
            unlocked = o.flag("hasFullAccess"),
            coverUrl = o.obj("coverImage").text("url")
        )
    }

    private fun dayRow(o: JsonObject): Trip40Day {
        val source = Trip40ServerMapper.sourceInfo(o)
        source.routeId?.let { access[it] = source.hasAccess }
        // The title prefers sourceDayTitle, then title, then empty. `sources` holds the day number
        // only when it parses as an Int, otherwise it is an empty list.
        return Trip40Day("source:${o.text("sourceDayId")}", o.text("sourceDayTitle") ?: o.text("title").orEmpty(), sourceDayId = o.text("sourceDayId"), sourceContentVersion = o.text("sourceContentVersion"), officialOrderVersion = o.text("officialOrderVersion"), sources = listOfNotNull(source.dayNumber?.toIntOrNull()), sourceSummaries = listOf(source), canImport = o.flag("canAdd"))
    }
    override suspend fun routesAfter(query: String, cursor: String) = api.sources("ROUTE", query, cursor).map(::routeRow)
    override suspend fun routes(query: String) = api.sources("ROUTE", query).map(::routeRow)
    override suspend fun route(id: String): Trip40OfficialRoute {
        val directory = api.directory(id)
        // The first directory row supplies the route header; an empty directory raises
        // SOURCE_UNAVAILABLE with 404.
        val route = directory.firstOrNull()?.let(::routeRow) ?: throw Trip40Fault("SOURCE_UNAVAILABLE", 404)
        // Orders days by numeric day number, with missing or non-numeric numbers last via
        // Int.MAX_VALUE and ties broken by sourceDayId; numbers "2", "1", null come out as 1, 2,
        // null.
        val detailed = directory.map(::dayRow).sortedWith(compareBy({ it.sourceSummaries.firstOrNull()?.dayNumber?.toIntOrNull() ?: Int.MAX_VALUE }, { it.sourceDayId }))
        return route.copy(days = detailed)}
    /**
     * single() throws unless the preview returns exactly one day.
     */
    override suspend fun day(day: Trip40Day) = api.previewDay(requireNotNull(day.sourceDayId)).plan.days.single()
    override suspend fun resolve(stop: Trip40Stop): Trip40Stop {
        // Non-official or inaccessible stops come back unchanged without a network call.
        if (!stop.official || !stop.accessible) return stop
        val detailed = api.previewPoint(stop.poiId)
        detailed.route?.let { access[it] = true }
        return detailed
    }
    /**
     * A route with no recorded entry counts as not readable.
     */
    override suspend fun canRead(routeId: String) = access[routeId] == true
        /**
         * The three source queries run one after another, and any failure in them propagates; only
         * the map place query below is guarded.
         */
        override suspend fun search(query: String): Trip40SearchResults {
        val sourceRoutes = api.sources("ROUTE", query)
        val sourceDays = api.sources("DAY", query)
        val sourcePois = api.sources("POI", query)
        // Map place search is optional; only session faults are propagated.
        val mapResult = try {
            api.mapPlaceResults(query) to null
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into the fallback result.
            throw e
        } catch (e: Exception) {
            // Session faults still propagate; any other failure yields empty map results plus a
            // message for placesMessage.
            if ((e as? Trip40Fault)?.reason in setOf("LOGIN_REQUIRED", "ACCOUNT_CHANGED")) throw e
            Trip40SearchResults() to "地图地点搜索暂时不可用，官方结果仍可查看"
        }
        val mapPoiContext = mapResult.first.pointContexts
        // Source POI contexts are keyed "route:day:poi"; on a key clash, Map plus keeps the source
        // row's label over the map one.
        val pointContexts = mapPoiContext + sourcePois.associate { row ->
            val key = "${row.text("sourceRouteId")}:${row.text("sourceDayId")}:${row.text("officialPoiId")}"
            key to searchLabel(row)
        }
        // Rows that have full access but cannot be added; membership below relies on JsonObject
        // equality.
        val noFullPoiIds = sourcePois.filter { it.flag("hasFullAccess") && !it.flag("canAdd") }.toSet()
        val routeCards = sourceRoutes.map(::routeRow)
        val dayCards = sourceDays.map { routeRow(it) to dayRow(it) }
        // These rows become text summaries, while the remaining POI rows become stops below.
        val noFullAccessCards = sourcePois.filter { it in noFullPoiIds }.map { row ->
            Trip40SourceSummary(
                id = row.text("officialPoiId").orEmpty(),
                title = row.text("title").orEmpty(),
                kind = "POI",
                reason = "${searchLabel(row)} · 官方地点资料待确认"
            )
        }
        val sourceCards = sourcePois.filterNot { it in noFullPoiIds }.map { row ->
            val source = Trip40ServerMapper.sourceInfo(row)
            source.routeId?.let { access[it] = source.hasAccess }
            Trip40Stop(
                id = "official-${row.text("officialPoiId")}",
                name = row.text("title").orEmpty(),
                lng = 0.0,
                lat = 0.0,
                official = true,
                poiId = requireNotNull(row.text("officialPoiId")),
                route = source.routeId,
                officialDay = source.dayNumber?.toIntOrNull(),
                accessible = row.flag("canAdd"),
                accessKnown = true,
                sourceContentVersion = row.text("sourceContentVersion"),
                sourceDayId = row.text("sourceDayId"),
            )
        }
        return Trip40SearchResults(
            days = dayCards,
            points = sourceCards,
            places = mapResult.first.places,
            officialMessage = "官方内容按来源线路确认权益。",
            summaries = noFullAccessCards,
            routes = routeCards,
            placesMessage = mapResult.second,
            pointContexts = pointContexts
        )
    }
    private fun searchLabel(row: JsonObject): String {
        val source = Trip40ServerMapper.sourceInfo(row)
        val route = source.routeTitle?.takeIf(String::isNotBlank)
        val day = source.dayNumber?.let { "官方第 $it 天" } ?: source.dayTitle?.takeIf(String::isNotBlank)
        // Route "A" with day number 3 gives "A · 官方第 3 天"; with neither a route nor a day part,
        // the fixed fallback label is returned.
        return listOfNotNull(route, day).joinToString(" · ").ifBlank { "官方地点" }
    }
    override suspend fun reverse(lat: Double, lng: Double) =
        Trip40Stop("map-${UUID.randomUUID()}", addressLookup?.invoke(lat, lng).orEmpty(), kind = "custom", lat = lat, lng = lng, accessible = true)
    override suspend fun introduction(stop: Trip40Stop): String {
        val row = api.officialContent(requireNotNull(planId), stop.id)
        // Throws SOURCE_ACCESS_DENIED with 403 when the server reports no content access.
        if (!row.flag("contentAccess")) throw Trip40Fault("SOURCE_ACCESS_DENIED", 403)
        return row.text("description").orEmpty()
    }

    override suspend fun guides(day: Trip40Day): List<Trip40Guide> =
        api.guides(requireNotNull(planId), day.id).map { row ->
            val source = Trip40ServerMapper.sourceInfo(row)
            // Falls back to 0 when the day number is missing or non-numeric.
            val dayIndex = source.dayNumber?.toIntOrNull() ?: 0
            val dayLabel = source.dayNumber?.let { "官方第 $it 天" } ?: source.dayTitle
            val location = listOfNotNull(source.routeTitle, dayLabel).joinToString(" · ")
            // Collects the section texts, drops repeats and joins them with blank lines; if the
            // result is blank, the description is used instead.
            val sectionText = row.rows("guideSections")
                .filterIsInstance<JsonObject>()
                .mapNotNull { it.text("text") }
                .distinct()
                .joinToString("\n\n")
            Trip40Guide(
                day = dayIndex,
                title = location,
                text = sectionText.ifBlank { row.text("description").orEmpty() },
                route = source.routeId,
                accessible = row.flag("contentAccess")
            )
        }

    override suspend fun recommendations(routeId: String): List<Trip40Stop> {
        val previewed = api.previewRoute(routeId)
        // Access is recorded only after the preview succeeds, since a thrown error skips this
        // line.
        access[routeId] = true
        // Keeps the first stop for each poiId across all days.
        return previewed.plan.days.flatMap { it.stops }.distinctBy { it.poiId }
    }
    override suspend fun stays(plan: Trip40Plan, dayIndex: Int): List<Trip40Stop> {
        // Uses the route of the chosen day's first official stop, else the first one anywhere in
        // the plan; an out-of-range dayIndex throws.
        val defaultRoute = plan.days[dayIndex].stops.firstOrNull { it.official && it.route != null }?.route ?: plan.days.flatMap { it.stops }.firstOrNull { it.official && it.route != null }?.route
        // With no official route, no preview request is made and the recommendation list is empty.
        val recommended = defaultRoute?.let { recommendations(it) }.orEmpty()
        // Hotel candidates are every stop in the plan plus the recommended stops.
        return Trip40Rules.nearbyHotels(plan, dayIndex, plan.days.flatMap { it.stops } + recommended)
    }
}
