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
     * Route read rights seen so far, filled as a side effect of parsing rows and previews. A route
     * never seen reads as not readable.
     */
    private val access = mutableMapOf<String, Boolean>()
    override val planBoundContent = true
    override suspend fun blankQuota() = api.capabilities().blankQuota
    private fun routeRow(o: JsonObject): Trip40OfficialRoute {
        // "routeId" wins over "sourceRouteId". A row with neither throws, which fails the whole
        // list or search.
        val routeId = trip40Id(requireNotNull(text(o, "routeId") ?: text(o, "sourceRouteId")))
        access[routeId] = o.flag("hasFullAccess")
        return Trip40OfficialRoute(
            sourceRouteId = routeId,
            sourceRouteTitle = text(o, "sourceRouteTitle").orEmpty(),
            hasFullAccess = o.flag("hasFullAccess"),
            coverImageUrl = text(obj(o, "coverImage"), "url")
        )
    }

    private fun dayRow(o: JsonObject): Trip40Day {
        val source = Trip40ServerMapper.sourceInfo(o)
        source.routeId?.let { access[it] = source.hasAccess }
        return Trip40Day("source:${text(o, "sourceDayId")}", text(o, "sourceDayTitle") ?: text(o, "title").orEmpty(), sourceDayId = text(o, "sourceDayId"), sourceContentVersion = text(o, "sourceContentVersion"), officialOrderVersion = text(o, "officialOrderVersion"), dayNumbers = listOfNotNull(source.dayNumber?.toIntOrNull()), sourceSummaries = listOf(source), canAdd = o.flag("canAdd"))
    }
    override suspend fun routesAfter(query: String, cursor: String?) = api.sources("ROUTE", query, cursor).map(::routeRow)
    override suspend fun routes(query: String) = api.sources("ROUTE", query).map(::routeRow)
    override suspend fun route(id: String): Trip40OfficialRoute {
        val directory = api.directory(id)
        // An empty directory is reported as SOURCE_UNAVAILABLE 404.
        val route = directory.firstOrNull()?.let(::routeRow) ?: throw Trip40Fault("SOURCE_UNAVAILABLE", 404)
        // Days without a numeric day number sort last; equal numbers are ordered by sourceDayId.
        val detailed = directory.map(::dayRow).sortedWith(compareBy({ it.sourceSummaries.firstOrNull()?.dayNumber?.toIntOrNull() ?: Int.MAX_VALUE }, { it.sourceDayId }))
        return route.copy(days = detailed)}
    /**
     * Throws unless the preview holds exactly one day.
     */
    override suspend fun day(day: Trip40Day) = api.previewDay(requireNotNull(day.sourceDayId)).plan.days.single()
    override suspend fun resolve(stop: Trip40Stop): Trip40Stop {
        // Non-official or inaccessible stops are returned unchanged, with no network call.
        if (!stop.official || !stop.accessible) return stop
        val detailed = api.previewPoint(stop.poiId)
        detailed.route?.let { access[it] = true }
        return detailed
    }
    override suspend fun canRead(routeId: String) = access[routeId] == true
        override suspend fun search(query: String): Trip40SearchResults {
        val sourceRoutes = api.sources("ROUTE", query)
        val sourceDays = api.sources("DAY", query)
        val sourcePois = api.sources("POI", query)
        // Map place search is optional; only session faults are propagated.
        val mapResult = try {
            api.mapPlaceResults(query) to null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if ((e as? Trip40Fault)?.reason in setOf("LOGIN_REQUIRED", "ACCOUNT_CHANGED")) throw e
            Trip40SearchResults() to "地图地点搜索暂时不可用，官方结果仍可查看"
        }
        val mapPoiContext = mapResult.first.pointContexts
        // On a duplicate key the source POI label replaces the map one. A missing key part renders
        // as "null".
        val pointContexts = mapPoiContext + sourcePois.associate { row ->
            val key = "${text(row, "sourceRouteId")}:${text(row, "sourceDayId")}:${text(row, "officialPoiId")}"
            key to searchLabel(row)
        }
        // Rows with full access that cannot be added are split off from the addable points.
        val noFullPoiIds = sourcePois.filter { it.flag("hasFullAccess") && !it.flag("canAdd") }.toSet()
        val routeCards = sourceRoutes.map(::routeRow)
        // Each day row is parsed as a route too, so it must carry a route id.
        val dayCards = sourceDays.map { routeRow(it) to dayRow(it) }
        val noFullAccessCards = sourcePois.filter { it in noFullPoiIds }.map { row ->
            Trip40SourceSummary(
                label = text(row, "officialPoiId").orEmpty(),
                name = text(row, "title").orEmpty(),
                relation = "POI",
                reason = "${searchLabel(row)} · 官方地点资料待确认"
            )
        }
        val sourceCards = sourcePois.filterNot { it in noFullPoiIds }.map { row ->
            val source = Trip40ServerMapper.sourceInfo(row)
            source.routeId?.let { access[it] = source.hasAccess }
            Trip40Stop(
                id = "official-${text(row, "officialPoiId")}",
                name = text(row, "title").orEmpty(),
                lng = 0.0,
                lat = 0.0,
                official = true,
                poiId = requireNotNull(text(row, "officialPoiId")),
                route = source.routeId,
                mapAddNumber = source.dayNumber?.toIntOrNull(),
                canAdd = row.flag("canAdd"),
                accessible = true,
                sourceContentVersion = text(row, "sourceContentVersion"),
                sourceDayId = text(row, "sourceDayId"),
            )
        }
        return Trip40SearchResults(
            days = dayCards,
            sourcePoints = sourceCards,
            places = mapResult.first.places,
            hotelNotice = "官方内容按来源线路确认权益。",
            noFullAccessSources = noFullAccessCards,
            routes = routeCards,
            warning = mapResult.second,
            pointContexts = pointContexts
        )
    }
    private fun searchLabel(row: JsonObject): String {
        val source = Trip40ServerMapper.sourceInfo(row)
        val route = source.routeTitle?.takeIf(String::isNotBlank)
        val day = source.dayNumber?.let { "官方第 $it 天" } ?: source.dayTitle?.takeIf(String::isNotBlank)
        // The day number is preferred over the day title; blank parts are dropped. For example, "R
        // · 官方第 2 天".
        return listOfNotNull(route, day).joinToString(" · ").ifBlank { "官方地点" }
    }
    override suspend fun reverse(lat: Double, lng: Double) =
        Trip40Stop("map-${UUID.randomUUID()}", addressLookup?.invoke(lat, lng).orEmpty(), label = "custom", lat = lat, lng = lng, accessible = true)
    override suspend fun introduction(stop: Trip40Stop): String {
        val row = api.officialContent(requireNotNull(planId), stop.id)
        // Denied content fails before any description is read.
        if (!row.flag("contentAccess")) throw Trip40Fault("SOURCE_ACCESS_DENIED", 403)
        return text(row, "description").orEmpty()
    }

    override suspend fun guides(day: Trip40Day): List<Trip40Guide> =
        api.guides(requireNotNull(planId), day.id).map { row ->
            val source = Trip40ServerMapper.sourceInfo(row)
            // A missing or non-numeric day number maps to index 0.
            val dayIndex = source.dayNumber?.toIntOrNull() ?: 0
            val dayLabel = source.dayNumber?.let { "官方第 $it 天" } ?: source.dayTitle
            val location = listOfNotNull(source.routeTitle, dayLabel).joinToString(" · ")
            // Repeated section texts are dropped. The description is used only when no section
            // text remains.
            val sectionText = rows(row, "guideSections")
                .filterIsInstance<JsonObject>()
                .mapNotNull { text(it, "text") }
                .distinct()
                .joinToString("\n\n")
            Trip40Guide(
                dayIndex = dayIndex,
                routeTitle = location,
                text = sectionText.ifBlank { text(row, "description").orEmpty() },
                sourceRouteId = source.routeId,
                sameRoute = row.flag("contentAccess")
            )
        }

    override suspend fun recommendations(routeId: String): List<Trip40Stop> {
        val previewed = api.previewRoute(routeId)
        access[routeId] = true
        // Keeps the first stop for each poiId across all days.
        return previewed.plan.days.flatMap { it.stops }.distinctBy { it.poiId }
    }
    override suspend fun stays(plan: Trip40Plan, dayIndex: Int): List<Trip40Stop> {
        // Uses the route of this day's first official stop, else the first one in the plan. An
        // out-of-range dayIndex throws.
        val defaultRoute = plan.days[dayIndex].stops.firstOrNull { it.official && it.route != null }?.route ?: plan.days.flatMap { it.stops }.firstOrNull { it.official && it.route != null }?.route
        val recommended = defaultRoute?.let { recommendations(it) }.orEmpty()
        // With no route found, only the plan's own stops are candidates.
        return Trip40Rules.nearbyHotels(plan, dayIndex, plan.days.flatMap { it.stops } + recommended)
    }
}
