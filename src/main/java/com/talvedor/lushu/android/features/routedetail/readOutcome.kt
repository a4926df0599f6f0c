package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.features.offline.OfflineRouteDetailSource

/**
 * Unlike the failure-driven variant, fallback to downloaded content is always allowed here.
 */
private fun RouteDetailViewModel.readOutcome(
    guideId: Int,
    isSignedIn: Boolean,
): OfflineRouteDetailSource.Outcome =
    OfflineRouteDetailSource.readOutcome(
        context = getApplication(),
        guideId = guideId,
        allowFallback = true,
        isSignedIn = isSignedIn,
    )
