package com.talvedor.lushu.android.features.routedetail.maps

import android.app.Application
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun RouteOverviewMapViewModel.retryNicheRoutes(
    current: RouteOverviewMapViewModel.UiState.Loaded,
    guideId: Int,
    target: MapGameNicheItem,
) {
    // Goes online only for non-offline state with a usable network; otherwise it reads offline
    // data, or yields a FAILED item if none.
    val retried = if (!current.fromOfflinePackage && hasUsableInternetNetwork(getApplication<Application>())) {
        withContext(Dispatchers.Default) {
            retryNicheItemOnline(guideId, target)
        }
    } else {
        withContext(Dispatchers.IO) {
            readOfflineNicheItem(guideId, target)
        } ?: MapGameNicheItem(
            day = target.day,
            status = NicheLoadStatus.FAILED,
        )
    }
    // State is re-read after suspending, and a state no longer Loaded drops the result.
    val latest = _uiState.value as? RouteOverviewMapViewModel.UiState.Loaded ?: return
    latest.nicheItems.map { item ->
        if (item.id == retried.id) retried else item
    }.let { items ->
        val poiFailed = items.count { it.poiFailed }
        _uiState.value = latest.copy(
            nicheItems = items,
            poiLoadMessage = nichePoiLoadMessage(poiFailed),
        )
    }
}
