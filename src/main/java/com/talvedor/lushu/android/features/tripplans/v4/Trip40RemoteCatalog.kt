/*
 * Backs the trip planner's catalog with the remote API. It covers official routes, per-day POI
 * lists, stop search, introductions, hotel suggestions and the blank-plan day quota. The token
 * read at construction ties the catalog to one account. Most methods call checkOwner before and
 * after each remote request, so data fetched across an account switch is discarded. route() caches
 * unlocked routes in loaded, and search and stays read that cache; guides and stays go through
 * route() and so share its access checks.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import android.content.Context

import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.features.routedetail.access.RouteAccessQuery
import com.talvedor.lushu.android.features.routedetail.maps.parseRoutePoiPoints
import com.talvedor.lushu.android.features.routedetail.poi.RoutePoiDetailMapper
import com.talvedor.lushu.android.features.tripplans.TripPlanMapper
import com.talvedor.lushu.android.features.tripplans.TripPlanWizardMapper

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import java.util.UUID

class Trip40RemoteCatalog(
    private val context: Context,
    private val sourcePlanId: Long? = null,
) : Trip40Catalog {
    /**
     * Read once at construction; this is an empty string when no token is stored, and signed-in
     * state is derived from that.
     */
    private val owner = TokenStore.shared(context).readToken().orEmpty()
    /**
     * Holds only unlocked routes, keyed by route id; only route() fills it and nothing removes
     * entries.
     */
    private val loaded = mutableMapOf<String, Trip40OfficialRoute>()

    private val auth get() = ExplicitAuthToken(owner)

    private val api get() = ApiClient.service(context)

    // Fails when the signed-in account is no longer the one this catalog was created for.
    private fun checkOwner() {
        check((TokenStore.shared(context).readToken().orEmpty()) == owner) { "账号已变化，请重新打开行程" }
    }

    override suspend fun routes(query: String): List<Trip40OfficialRoute> {
        checkOwner()
        val data =
            api.allRoutesGuides(
                keyword = query.trim().takeIf { it.isNotBlank() },
            ).dataOrThrow()
        checkOwner()
        return TripPlanWizardMapper.routes(data ?: JsonNull).map {
            Trip40OfficialRoute(it.id.toString(), it.title, coverUrl = null)
        }
    }

    override suspend fun route(id: String): Trip40OfficialRoute {
        checkOwner()
        val data = RouteAccessQuery.fetchRoute(api, id.toInt(), isSignedIn = owner.isNotBlank(), withMemberPrice = false, auth = auth)
        checkOwner()
        // require is inline, so the return in its message lambda exits route(): a locked route
        // comes back with preview titles and no stops instead of throwing.
        require(data.accessState.canCreateTripPlan) {
            return Trip40OfficialRoute(id, data.title, data.previewDays.map {
                Trip40Day("official-$id-${it.dayIndex}", it.title, sources = listOf(it.dayIndex))
            }, unlocked = false, coverUrl = data.coverURL)
        }
        // One poiList request per preview day, in sequence, with the account rechecked after each.
        val days = data.previewDays.map { day ->
            val element = api.poiList(buildJsonObject {
                put("routeGuideId", data.id)
                put("poiTypeList", buildJsonArray { })
                put("journeyType", day.journeyType ?: 1)
                day.dateId?.let { put("dateId", it) }
            }).dataOrThrow()
            checkOwner()
            val stops = parseRoutePoiPoints(element).map {
                Trip40Stop("official-${it.id}", it.title, it.longitude, it.latitude, Trip40Rules.stopKind(it.poiType), official = true, poiId = it.id, route = id, officialDay = day.dayIndex, description = it.description)
            }
            // Meters become kilometers, e.g. 12500 gives 12.5; a missing distance stays null.
            Trip40Day("official-$id-${day.dayIndex}", day.title, stops, sources = listOf(day.dayIndex), guides = listOf(Trip40Guide(day.dayIndex, day.title, day.description, id)), officialKm = day.distanceMeters?.div(1000.0))
        }
        // A route with no preview days throws here, so an empty unlocked route is never cached.
        check(days.isNotEmpty()) { "官方行程暂时无法读取，请稍后重试" }
        return Trip40OfficialRoute(id, data.title, days, unlocked = true, coverUrl = data.coverURL).also { loaded[id] = it }
    }

    override suspend fun search(query: String): Trip40SearchResults {
        checkOwner()
        // Candidates without both coordinates are dropped; a blank amapPoiId falls back to the
        // candidate id.
        val amap = TripPlanMapper.amapPoiCandidates(api.searchTripPlanPoi(query, auth = auth).dataOrThrow()).mapNotNull {
            val lat = it.latitude ?: return@mapNotNull null
            val lng = it.longitude ?: return@mapNotNull null
            Trip40Stop(it.id, it.title, lng, lat, Trip40Rules.stopKind(it.poiType, true), poiId = it.amapPoiId.ifBlank { it.id })
        }
        // Official candidates are fetched only when a source plan id was given; otherwise the list
        // is empty.
        val official = sourcePlanId?.let {
            TripPlanMapper.poiCandidates(api.tripPlanPoiCandidates(it, query, auth = auth).dataOrThrow()).mapNotNull { item ->
                val lat = item.latitude ?: return@mapNotNull null
                val lng = item.longitude ?: return@mapNotNull null
                Trip40Stop("official-${item.officialPoiId}", item.title, lng, lat, Trip40Rules.stopKind(item.poiType), official = true,
                    poiId = item.officialPoiId)
            }
        }.orEmpty()
        checkOwner()
        return Trip40SearchResults(
            loaded.values.flatMap { route -> route.days.filter { it.title.contains(query) || it.stops.any { stop -> stop.name.contains(query) } }.map { route to it } },
            (loaded.values.flatMap { it.days }.flatMap { it.stops }.filter { it.name.contains(query) } + official).distinctBy { it.poiId },
            amap,
            "先从官方线路里挑选；跨线路搜索暂时不可用",
        )
    }

    override suspend fun reverse(lat: Double, lng: Double): Trip40Stop {
        checkOwner()
        val address = Trip40AndroidAddressLookup(context).lookup(lat, lng)
        checkOwner()
        // The random id makes every reverse lookup a distinct stop; a null address gives an empty
        // name.
        return Trip40Stop("map-${UUID.randomUUID()}", address.orEmpty(), lng, lat, "custom")
    }

    override suspend fun introduction(stop: Trip40Stop): String {
        checkOwner()
        // The stop's route must be readable, which costs one more route fetch through canRead.
        require(stop.identityKnown && stop.route?.let { canRead(it) } == true) { "续费后可看介绍" }
        val element = api.poiInfo(stop.poiId, auth = auth).dataOrThrow()
        checkOwner()
        return RoutePoiDetailMapper.map(element, stop.poiId)?.summary.orEmpty()
    }

    /**
     * For each distinct route behind the day's official stops, route() is fetched again, bypassing
     * loaded. Unlocked routes contribute guides from days whose sources overlap this day's. Locked
     * routes get one placeholder guide per source day, with an empty description.
     */
    override suspend fun guides(day: Trip40Day): List<Trip40Guide> = day.stops.filter { it.official }.mapNotNull { it.route }.distinct()
        .flatMap { routeId -> route(routeId).takeIf { it.unlocked }?.days
            ?.filter { it.sources.any { source -> source in day.sources } }?.flatMap { it.guides }
            ?: day.sources.map { Trip40Guide(it, "官方攻略", "", routeId) } }
        .distinct()

    override suspend fun stays(plan: Trip40Plan, day: Int): List<Trip40Stop> {
        // The first official stop of this day wins, then of any day; plan.days[day] throws when
        // the index is out of range.
        val route = plan.days[day].stops.firstOrNull { it.official && it.route != null }?.route
            ?: plan.days.flatMap { it.stops }.firstOrNull { it.official && it.route != null }?.route
            ?: return Trip40Rules.nearbyHotels(plan, day, emptyList())
        // Reuses the cached route when present; a locked route adds no candidate stops.
        return (loaded[route] ?: this.route(route)).takeIf { it.unlocked }?.days.orEmpty().flatMap { it.stops }.let { Trip40Rules.nearbyHotels(plan, day, it) }
    }

    override suspend fun canRead(routeId: String): Boolean {
        checkOwner()
        return RouteAccessQuery.fetchRoute(api, routeId.toInt(), isSignedIn = owner.isNotBlank(), withMemberPrice = false, auth = auth).accessState.canCreateTripPlan.also { checkOwner() }
    }

    override suspend fun blankQuota(): Int {
        checkOwner()
        val quota = TripPlanMapper.quota(api.tripPlanBlankCapabilities(auth).dataOrThrow())
        checkOwner()
        // A missing quota is raised as an error, not defaulted.
        return quota?.maxDays ?: error("暂时无法读取可建天数，请稍后重试")
    }
}
