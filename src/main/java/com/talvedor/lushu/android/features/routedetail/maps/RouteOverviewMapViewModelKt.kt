/*
 * Turns map loading outcomes into state for the route overview map. One helper picks the message
 * for a day that has no local route data. The other merges a POI retry result into the Loaded
 * state, chosen by scope string, and always returns a new copy.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.userVisibleMessage

internal fun overviewOfflineDayMessage(
    localAvailable: Boolean,
    pageFromOfflinePackage: Boolean
): String? = when {
    // Local data wins, so there is no message even when the page came from an offline package.
    localAvailable -> null
    pageFromOfflinePackage -> "这一天的路线还没下载"
    else -> "没有网络，这一天的路线暂时加载不出来；联网后再点一次"
}

// scope is "overview", "niche:<itemId>" or "day:<dayId>".
internal fun applyMapGamePoiRetry(
    current: RouteOverviewMapViewModel.UiState.Loaded,
    scope: String,
    result: Result<List<RoutePoiPoint>>
): RouteOverviewMapViewModel.UiState.Loaded {
    // This is null on success, so a successful retry also clears the earlier message.
    val error = result.exceptionOrNull()?.userVisibleMessage("游玩点没加载出来，请重试")
    // The retry flag is cleared on every path, including a scope that matches nothing.
    val cleared = current.copy(poiRetrying = false)
    return if (scope == "overview") {
        // A failed load keeps the earlier POI list and only sets poiMessage.
        val matchPayload = result.getOrNull()?.let { pois -> cleared.payload.copy(poiPoints = pois) } ?: cleared.payload
        cleared.copy(payload = matchPayload, poiMessage = error)
    } else if (scope.startsWith("niche:")) {
        val updatedRail = cleared.nicheItems.map { item ->
            if ("niche:${item.id}" == scope) {
                item.copy(
                    route = result.getOrNull()?.let { loaded -> item.route?.copy(poiPoints = loaded) } ?: item.route,
                    poiFailed = result.isFailure
                )
            } else {
                item
            }
        }
        // Failures are counted across the whole rail, so if two other items failed, the message
        // stays after this one succeeds.
        val failed = updatedRail.count { item -> item.poiFailed }
        cleared.copy(
            nicheItems = updatedRail,
            nicheMessage = nichePoiLoadMessage(failed)
        )
    } else if (scope == "day:${cleared.selectedDay?.id}") {
        // If there is no day payload, it stays null even on success.
        val matchPayload = result.getOrNull()?.let { pois -> cleared.selectedDayPayload?.copy(poiPoints = pois) } ?: cleared.selectedDayPayload
        cleared.copy(selectedDayPayload = matchPayload, dayMessage = error)
    } else {
        cleared
    }
}
