package com.talvedor.lushu.android.features.routedetail.maps

import android.app.Application
import com.talvedor.lushu.android.features.offline.OfflineRouteOverviewSource

/**
 * Looks up target's day in the offline package for guideId, and the result may be null.
 */
private suspend fun RouteOverviewMapViewModel.readOfflineNicheItem(
    guideId: Int,
    target: MapGameNicheItem,
): MapGameNicheItem? {
    return OfflineRouteOverviewSource.readNicheItem(
        context = getApplication<Application>(),
        routeId = guideId,
        day = target.day,
    )
}
