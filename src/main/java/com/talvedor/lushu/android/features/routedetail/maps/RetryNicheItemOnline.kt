package com.talvedor.lushu.android.features.routedetail.maps

import android.app.Application
import com.talvedor.lushu.android.core.network.ApiClient

/**
 * Builds a service from the application context and reloads only target's day.
 */
private suspend fun RouteOverviewMapViewModel.retryNicheItemOnline(
    guideId: Int,
    target: MapGameNicheItem,
): MapGameNicheItem {
    val api = ApiClient.service(getApplication<Application>())
    return loadNicheItem(api, guideId, target.day)
}
