/*
 * Builds the point list for navigating a route-detail map and prepares a navigation session around
 * it. mapGameNavigationPoints turns the mode and picked POI ids into a bounded point list.
 * mapGameNavigationRequest builds the backend body. prepareMapGameNavigationWithinSession ties
 * both to a login token and calls the backend only when online. If that call fails, it falls back
 * to the local points with a warning.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.content.Context
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.map.AmapNavigator
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.JsonUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun mapGameNavigationPoints(
    target: MapGameNavigationTarget,
    mode: MapGameNavigationMode,
    selectedIds: List<String>,
    offline: Boolean,
): List<AmapNavigator.NavPoint> {
    // Point budget is 3 offline and 16 online. Route mode hands the budget straight to the route
    // sampler, and a null result becomes an empty list.
    val maxPoints = if (offline) 3 else 16
    if (mode == MapGameNavigationMode.Route) {
        return routeLineNavigationPoints(target.polyline, maxPoints).orEmpty()
    }
    // Duplicates are dropped before counting, so picking one POI twice counts once toward poiMax.
    // An empty pick throws IllegalArgumentException.
    val ids = selectedIds.distinct()
    require(ids.isNotEmpty()) { "请至少选择一个游玩点" }
    val withRoute = mode == MapGameNavigationMode.RouteAndPois
    val poiMax = poiPickMax(offline, withRoute)
    require(ids.size <= poiMax) { poiPickLimitToast(poiMax, offline) }
    // Every picked id must still exist in target.pois, otherwise the whole pick is rejected.
    ids.forEach { id ->
        require(target.pois.any { it.id == id }) { "游玩点已变化，请重新选择" }
    }
    val pickPoints = offlineJourneyNavigationPoints(target.polyline, target.pois, ids, withRoute, maxPoints).orEmpty()
    // Only online RouteAndPois with at least two picked points gets route filling; every other
    // case returns the picked points unchanged.
    if (!withRoute || offline || pickPoints.size < 2) return pickPoints
    // Online route+POI mode: fill the remaining point budget with route points, keeping the picked endpoints.
    val routePoints = routeLineNavigationPoints(target.polyline, maxPoints - ids.size).orEmpty()
    // The route sample's endpoints are dropped and the picks' first and last points are kept. For
    // example, 3 ids online give the sampler a budget of 13, and its inner points join the picks'
    // inner points. They are deduplicated by exact coordinates and reordered along the polyline.
    val remaining = routePoints.drop(1).dropLast(1)
    val middle = (pickPoints.drop(1).dropLast(1) + remaining).distinctBy { it.latitude to it.longitude }
    val sorted = AmapNavigator.sortAlongPolyline(
        middle,
        target.polyline,
        AmapNavigator.NavPoint::latitude,
        AmapNavigator.NavPoint::longitude,
    )
    return listOf(pickPoints.first()) + sorted + pickPoints.last()
}

internal fun mapGameNavigationRequest(
    target: MapGameNavigationTarget,
    mode: MapGameNavigationMode,
    ids: List<String>,
): JsonObject {
    // A missing, non-numeric or non-positive journey id throws IllegalStateException.
    val journeyId = target.mainJourneyId?.toIntOrNull()?.takeIf { it > 0 }
        ?: error("导航信息不完整，请返回线路页刷新")
    // dateId stays a string. Null, non-numeric or non-positive values such as "-5" become "0".
    val dateId = target.dateId?.takeIf { it.toLongOrNull()?.let { parsed -> parsed > 0L } == true } ?: "0"
    return buildJsonObject {
        put("journeyId", journeyId)
        put("dateId", dateId)
        put("journeyType", target.journeyType)
        // Mode is sent 1-based by declaration order: Route 1, SelectedPois 2, RouteAndPois 3.
        // Reordering the enum changes the sent value.
        put("mode", mode.ordinal + 1)
        // Only the selectedPoiIds entry of the contract payload is copied. Each id must parse as
        // Long, or toLong throws NumberFormatException.
        put(
            "selectedPoiIds",
            JourneyNavigationContract.payload(
                journeyId,
                dateId,
                ids.map { it.toLong() },
            )["selectedPoiIds"]!!,
        )
    }
}

internal suspend fun prepareMapGameNavigation(
    context: Context,
    target: MapGameNavigationTarget,
    mode: MapGameNavigationMode,
    ids: List<String>,
    offline: Boolean,
): MapGamePreparedNavigation {
    val tokenStore = TokenStore.shared(context)
    // The session reader is the shared token store, and the remote call is
    // generateNavigationPoints with the token passed explicitly.
    return prepareMapGameNavigationWithinSession(
        target = target,
        mode = mode,
        ids = ids,
        offline = offline,
        readSession = tokenStore::readToken,
    ) { body, token ->
        ApiClient.service(context).generateNavigationPoints(
            body,
            ExplicitAuthToken(token),
        )
    }
}

internal suspend fun prepareMapGameNavigationWithinSession(
    target: MapGameNavigationTarget,
    mode: MapGameNavigationMode,
    ids: List<String>,
    offline: Boolean,
    readSession: () -> String?,
    risk: suspend (JsonObject, String) -> BackendResponse,
): MapGamePreparedNavigation {
    // A token is required first. Local points are built next, so their validation errors propagate
    // before any network call.
    val token = readSession() ?: error("请先登录后再导航")
    val baseline = mapGameNavigationPoints(target, mode, ids, offline)
    check(baseline.size >= 2) { "当前路线点位不足，无法发起导航" }
    var warning: String? = null
    var routeTip: String? = null
    if (!offline) {
        try {
            // A reply slower than 4 seconds yields null, which only sets the warning.
            val response = withTimeoutOrNull(4000L) {
                risk(mapGameNavigationRequest(target, mode, ids), token)
            }
            // Token-expired codes abort with BackendFailureException, which the catch below
            // rethrows.
            if (response?.code in AppConfig.TOKEN_EXPIRED_CODES) {
                throw BackendFailureException(response!!.code, "登录状态已失效，请重新登录")
            }
            if (response?.isSuccess != true) warning = "线路提醒暂时没获取到，将按已加载路线导航"
            // A route tip is kept only for a successful closed-loop answer with a non-blank tip.
            if (response != null && response.isSuccess && JsonUtils.bool(response.data, "isClosedLoop") == true) {
                routeTip = JsonUtils.string(response.data, "routeTip")?.takeIf(String::isNotBlank)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation is not swallowed by the
            // catch-all.
            throw error
        } catch (error: BackendFailureException) {
            throw error
        } catch (_: Exception) {
            // Any other exception, including a bad journey or POI id while building the request,
            // only downgrades to the warning.
            warning = "线路提醒暂时没获取到，将按已加载路线导航"
        }
    }
    // The account must not have changed while the request was in flight.
    check(readSession() == token) { "账号有变化，请重新登录后再导航" }
    // The last argument lets callers recheck later that the same token is still stored.
    return MapGamePreparedNavigation(
        baseline,
        offline,
        routeTip,
        warning,
        { readSession() == token },
    )
}
