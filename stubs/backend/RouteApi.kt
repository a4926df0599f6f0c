// Part of the backend stand-in: the routing table for home, discovery, search and route guides
// (PtlsApiService paths under /lx-api/). Each handler computes its answer from the request and the data.
package com.talvedor.lushu.backend

import com.talvedor.lushu.backend.BackendServer.on
import com.talvedor.lushu.backend.Guides.card
import com.talvedor.lushu.backend.Guides.route

private fun routesSorted(field: String?, order: String?): List<SeedRoute> {
    val sorted = when (field) {
        "price" -> State.seed.routes.sortedBy { it.price }
        "title" -> State.seed.routes.sortedBy { it.title }
        else -> State.seed.routes.sortedBy { it.updatedAt }
    }
    return if (order.equals("asc", true)) sorted else sorted.reversed()
}

private fun searchRoutes(call: Call): List<SeedRoute> {
    val keyword = call.str("keyword").orEmpty()
    val season = call.int("season") ?: 0
    val region = call.str("region").orEmpty()
    if (keyword.isNotBlank()) State.searches.merge(keyword.trim(), 1, Int::plus)
    return routesSorted(call.str("orderField"), call.str("order")).filter {
        Guides.matches(it, keyword) && (season == 0 || season in it.seasons) && (region.isBlank() || it.region == region)
    }
}

/** A route the caller may open whole (else the envelope's 10020 or 10033). */
private fun openRoute(call: Call, id: Int?): SeedRoute = route(id).also { Guides.requireRoute(call.user(), it) }

/** Same for a streamed file, whose refusal also carries HTTP 403. */
private fun fileRoute(call: Call, id: Int?, what: String): SeedRoute =
    route(id).also { if (!Guides.hasAccess(call.user, it)) throw Fail(10033, "解锁后可$what", 403) }

private fun memberOnlyMap(call: Call): User = call.user().also { if (!it.member) throw Fail(23204, "开通会员后可查看地图总览") }

private fun mapRoute(r: SeedRoute) = card(r) + mapOf(
    "path" to Guides.latLng(Guides.routePath(r)),
    "pois" to Guides.routePois(r).map { Guides.poi(it, r) },
    "minorRoutes" to emptyList<Any>(),
)

private fun searchItem(type: String, id: Any, title: String, vararg more: Pair<String, Any?>) =
    obj("resultType" to type, "resultId" to id.toString(), "title" to title, *more)

private fun routeResult(r: SeedRoute) = j(card(r) + mapOf(
    "resultType" to "route", "resultId" to r.id.toString(), "subtitle" to r.subTitle, "coverUrl" to Guides.cover(r),
    "target" to obj("landingType" to "ROUTE_DETAIL", "routeId" to r.id),
))

private fun poiResults(keyword: String) = State.seed.pois.filter { it.title.contains(keyword, true) || it.description.contains(keyword, true) }.mapNotNull { p ->
    val (r, day) = Guides.placesOf(p.id).firstOrNull() ?: return@mapNotNull null
    searchItem(
        "poi", p.id, p.title, "subtitle" to p.description, "coverUrl" to "poi/${p.id}.png", "routeId" to r.id, "routeTitle" to r.title,
        "dayIndex" to day, "poiId" to p.id.toString(),
        "target" to obj("landingType" to "JOURNEY_POI", "routeId" to r.id, "journeyId" to Guides.journeyId(r, day), "poiId" to p.id.toString()),
    )
}

private fun destinationResults(keyword: String) = State.seed.routes.flatMap { listOf(it.region, it.departureCity, it.destinationCity) }.distinct()
    .filter { it.contains(keyword, true) }.map { name ->
        val count = State.seed.routes.count { name in listOf(it.region, it.departureCity, it.destinationCity) }
        searchItem(
            "destination", name, name, "subtitle" to "$count 条线路", "destinationName" to name,
            "target" to obj("landingType" to "DESTINATION_ROUTES", "destinationId" to name),
        )
    }

private fun group(items: List<Any?>, page: Int, limit: Int) = obj(
    "total" to items.size, "page" to page, "totalPages" to (items.size + limit - 1) / limit, "items" to items.drop((page - 1) * limit).take(limit),
)

fun registerRoutes() {
    // Home and discovery
    on("GET", "home/getCoreList") { State.seed.routes.sortedByDescending { it.updatedAt }.take(6).map(::card) }
    on("GET", "home/getHotSearchWords") {
        val seeded = State.seed.hotWords.withIndex().associate { (i, w) -> w to State.seed.hotWords.size - i }
        (seeded.keys + State.searches.keys).distinct().map { it to (State.searches[it] ?: 0) * 10 + (seeded[it] ?: 0) }
            .sortedByDescending { it.second }.take(10).map { (word, score) -> obj("keyword" to word, "count" to score) }
    }
    on("GET", "recommends/getRecommendsListByPage") { call ->
        val items: List<Map<String, Any?>> = State.seed.routes.sortedByDescending { Guides.routePois(it).size }.map(::card) + Commerce.recommendations()
        page(items, call.page(), call.limit(10)) { it }
    }
    on("GET", "api/v1/discovery/regions") {
        State.seed.regions.map { region -> region to State.seed.routes.count { it.region == region.regionName } }.filter { it.second > 0 }.map { (g, n) ->
            obj("regionName" to g.regionName, "publishedRouteCount" to n, "swLat" to g.swLat, "swLng" to g.swLng, "neLat" to g.neLat, "neLng" to g.neLng)
        }
    }
    on("GET", "api/v1/routes/summary") {
        obj(
            "publishedRouteCount" to State.seed.routes.size, "totalWordCount" to State.seed.routes.sumOf(Guides::routeWords),
            "regionCount" to State.seed.routes.map { it.region }.distinct().size, "poiCount" to State.seed.pois.size,
        )
    }
    on("GET", "svip/getSvipInfo") { call ->
        State.seed.membership + mapOf("isSvipEffective" to j(call.user?.member ?: false), "publishedRouteCount" to j(State.seed.routes.size))
    }
    on("GET", "svip/recentBuyCount") {
        val since = today().minusDays(30).toString()
        obj("count" to State.users.values.count { it.member && (it.memberSince ?: "") >= since }, "days" to 30)
    }

    // Search
    on("GET", "routesguides/getAllRoutesGuidesByPage") { call -> page(searchRoutes(call), call.page(), call.limit()) { card(it) } }
    on("GET", "api/v1/search/suggestions") { call ->
        val keyword = call.need("keyword")
        val types = call.query["types"].orEmpty().ifEmpty { listOf("route", "poi", "destination") }
        val items = (if ("route" in types) State.seed.routes.filter { Guides.matches(it, keyword) }.map(::routeResult) else emptyList()) +
            (if ("poi" in types) poiResults(keyword) else emptyList()) + (if ("destination" in types) destinationResults(keyword) else emptyList())
        obj("keyword" to keyword, "list" to items.take(call.int("limit") ?: 8))
    }
    on("GET", "api/v1/search/results") { call ->
        val keyword = call.need("keyword")
        State.searches.merge(keyword, 1, Int::plus)
        val routes = State.seed.routes.filter { Guides.matches(it, keyword) }.map(::routeResult)
        val pois = poiResults(keyword)
        val places = destinationResults(keyword)
        obj(
            "keyword" to keyword,
            "totals" to obj("all" to routes.size + pois.size + places.size, "route" to routes.size, "poi" to pois.size, "destination" to places.size),
            "groups" to obj(
                "route" to group(routes, call.int("routePage") ?: 1, call.int("routeLimit") ?: 10),
                "poi" to group(pois, call.int("poiPage") ?: 1, call.int("poiLimit") ?: 10),
                "destination" to group(places, call.int("destinationPage") ?: 1, call.int("destinationLimit") ?: 10),
            ),
        )
    }

    // Map overview (members only, as the app's overview gate expects)
    on("GET", "routesguides/getNearbyRoutes") { call ->
        memberOnlyMap(call)
        val here = listOf(call.double("lng") ?: throw badRequest("缺少位置"), call.double("lat") ?: throw badRequest("缺少位置"))
        val radius = (call.double("radius") ?: call.double("radiusKm") ?: 200.0) * 1000
        State.seed.routes.map { r -> r to Guides.routePath(r).minOf { metres(it, here) } }.filter { it.second <= radius }
            .sortedBy { it.second }.take(call.limit(50)).map { (r, m) -> mapRoute(r) + ("distanceKm" to Guides.km(m.toLong())) }
    }
    on("GET", "routesguides/getMapRoutesByBounds") { call ->
        memberOnlyMap(call)
        val (minLat, maxLat) = (call.double("minLat") ?: -90.0) to (call.double("maxLat") ?: 90.0)
        val (minLng, maxLng) = (call.double("minLng") ?: -180.0) to (call.double("maxLng") ?: 180.0)
        State.seed.routes.filter { r -> Guides.routePath(r).any { it[1] in minLat..maxLat && it[0] in minLng..maxLng } }.map(::mapRoute)
    }
    on("GET", "routesguides/getMyGuidesByPage") { call ->
        val u = call.user()
        val mine = routesSorted(call.str("orderField"), call.str("order"))
            .filter { (Guides.entitled(u, it) || (u.member && !it.free)) && Guides.matches(it, call.str("keyword").orEmpty()) }
        page(mine, call.page(), call.limit(10)) { r ->
            val end = u.routes[r.id]
            card(r) + mapOf(
                "routeEntitlementEndDate" to end?.toString(), "entitlementType" to if (Guides.entitled(u, r)) "ROUTE" else "MEMBERSHIP",
                "entitlementStatus" to "ACTIVE", "accessLabel" to if (Guides.entitled(u, r)) (if (end == null) "永久可看" else "有效期至 $end") else "会员可看",
                "remainingDays" to end?.let { (it.toEpochDay() - today().toEpochDay()).toInt() }, "hasUpdate" to false,
            )
        }
    }

    // Route guides
    on("GET", "routesguides/getRoutesGuidesDetail") { call -> Guides.detail(call.user, route(call.int("guideId"))) }
    on("GET", "app/routes/{routeId}/detail") { call -> Guides.native(call.user, route(call.pathInt("routeId"))) }
    on("GET", "app/routes/{routeId}/metrics") { call -> call.user(); Guides.routeMetrics(route(call.pathInt("routeId"))) }
    on("GET", "app/routes/{routeId}/journeys/{journeyId}/metrics") { call ->
        val (r, day) = Guides.byJourney(call.pathInt("journeyId"))
        if (r.id != call.pathInt("routeId") || day == 0) throw notFound("行程")
        Guides.dayMetrics(r, day)
    }
    on("GET", "routesguides/getPicsByPage") { call ->
        val photos = Guides.photos(route(call.int("guideId")))
        page(if (call.str("order").equals("asc", true)) photos else photos.reversed(), call.page(), call.limit(12)) { it }
    }
    on("GET", "routesguides/getJourney") { call ->
        Guides.journeys(call.user(), route(call.int("guideId")), call.int("journeyType") ?: 1, true)
    }
    on("GET", "routesguides/getJourneyNoLogin") { call -> Guides.journeys(null, route(call.int("guideId")), call.int("journeyType") ?: 1, false) }
    for ((path, signedIn) in listOf("routesguides/getJourneyPath" to true, "routesguides/getJourneyPathNoLogin" to false)) {
        on("POST", path) { call ->
            val (r, main) = Guides.byJourney(call.int("mainJourneyId") ?: throw Fail(23201, "日程参数有误"))
            if (main != 0) throw Fail(23201, "日程参数有误")
            val day = Guides.dayOfDate(r, call.int("dateId"))
            Guides.requireDay(if (signedIn) call.user() else null, r, day)
            Guides.dayPath(r, day)
        }
    }
    on("GET", "routesguides/getJourneyDetail") { call ->
        val (r, day) = Guides.byJourney(call.int("journeyId"))
        Guides.requireDay(call.user(), r, day.coerceAtLeast(1))
        Guides.dayDetail(r, day.coerceAtLeast(1))
    }
    on("GET", "routesguides/getJourneyDetailNoLogin") { call ->
        val (r, day) = Guides.byJourney(call.int("journeyId"))
        Guides.requireDay(null, r, day.coerceAtLeast(1))
        Guides.dayDetail(r, day.coerceAtLeast(1))
    }
    on("GET", "routesguides/getPathCoordinates") { call ->
        val (r, day) = Guides.byJourney(call.int("journeyId"))
        if (day == 0) Guides.requireRoute(call.user(), r).let { Guides.routePathByDay(r) }
        else Guides.requireDay(call.user(), r, day).let { Guides.dayPath(r, day) }
    }
    on("GET", "routesguides/getPathCoordinatesNoLogin") { call ->
        val (r, day) = Guides.byJourney(call.int("journeyId"))
        if (day == 0) throw noEntitlement()
        Guides.requireDay(null, r, day)
        Guides.dayPath(r, day)
    }
    on("GET", "app/routes/{routeId}/elevation-profile") { call ->
        val r = route(call.pathInt("routeId"))
        Guides.requireRoute(call.user, r)
        Guides.elevation(r, (1..r.days.size).toList())
    }
    on("GET", "app/routes/{routeId}/journeys/{journeyId}/elevation-profile") { call ->
        val (r, day) = Guides.byJourney(call.pathInt("journeyId"))
        if (r.id != call.pathInt("routeId") || day == 0) throw notFound("行程")
        Guides.requireDay(call.user, r, day)
        Guides.elevation(r, listOf(day))
    }
    on("POST", "routesguides/generateNavigationPoints") { call ->
        val (r, main) = Guides.byJourney(call.int("journeyId"))
        if (main != 0) throw Fail(23201, "日程参数有误")
        val day = Guides.dayOfDate(r, call.int("dateId"))
        Guides.requireDay(call.user(), r, day)
        Guides.navigation(r, day, call.body["selectedPoiIds"].longs())
    }

    // POIs
    for ((path, signedIn) in listOf("poi/getPoiList" to true, "poi/getPoiListNoLogin" to false)) {
        on("POST", path) { call ->
            val r = route(call.int("routeGuideId") ?: call.int("guideId"))
            val types = call.body["poiTypeList"].let { (it as? kotlinx.serialization.json.JsonArray)?.mapNotNull(kotlinx.serialization.json.JsonElement::text) }.orEmpty()
            val user = if (signedIn) call.user else null
            if ((call.int("journeyType") ?: 1) != 1) return@on emptyList<Any>()
            val days = call.int("dateId")?.let { listOf(Guides.dayOfDate(r, it)) } ?: (1..r.days.size).toList()
            if (days.size > 1) Guides.requireRoute(user, r) else Guides.requireDay(user, r, days[0])
            days.flatMap { day -> Guides.dayPois(r, day).mapIndexed { i, p -> Guides.poi(p, r, day, i + 1) } }
                .filter { types.isEmpty() || it["poiType"] in types }.distinctBy { it["id"] }
        }
    }
    on("GET", "poi/getPoiInfo") { call ->
        val u = call.user()
        val p = State.pois[call.str("pointId")?.toLongOrNull() ?: call.int("id")?.toLong()] ?: throw notFound("游玩点")
        val (r, day) = Guides.placesOf(p.id).firstOrNull { (r, day) -> Guides.dayOpen(u, r, day) } ?: throw noEntitlement()
        Guides.poi(p, r, day) + mapOf("discussList" to State.comments.filter { it.poiId == p.id && it.status == "APPROVED" }.reversed().map(::commentJson))
    }

    // Map assets, PDF and offline packages
    // The app asks for it with no token (FetchContentAssetSecurityConfig): it is the same for everyone.
    on("GET", "routesguides/getContentAssetSecurityConfig") { _ ->
        obj(
            "configContract" to 2, "savePolicyAvailable" to true, "pdfPreviewEnabled" to true, "pdfSaveEnabled" to true,
            "routeMapOriginalSaveEnabled" to true, "routeMapOriginalPreviewEnabled" to true,
            "mapAssetDelivery" to obj("schemaVersion" to 1, "originalTransport" to "AUTHENTICATED_API", "offlineMapTransport" to "VERSIONED_AUTHENTICATED_API"),
        )
    }
    on("GET", "routesguides/getRouteMapTileConfig") { call -> Guides.tileConfig(call.user(), openRoute(call, call.int("guideId"))) }
    on("GET", "routesguides/downloadPdf") { call -> Raw(Guides.pdf(fileRoute(call, call.int("guideId"), "查看全程攻略")), "application/pdf") }
    on("GET", "routesguides/map-image") { call -> Raw(Guides.mapImage(fileRoute(call, call.int("guideId"), "查看高清线路图")), "image/png") }
    on("GET", "app/routes/{routeId}/download-package/manifest") { call -> Guides.manifest(call.user(), openRoute(call, call.pathInt("routeId"))) }
    on("GET", "app/routes/{routeId}/download-package/files/{name}") { call ->
        Guides.packageFile(call.user(), fileRoute(call, call.pathInt("routeId"), "下载离线包"), call.path("name"))
    }
}
