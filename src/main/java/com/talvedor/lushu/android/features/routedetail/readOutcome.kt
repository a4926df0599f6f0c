package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.features.offline.OfflineRouteDetailSource

/**
 * Unlike the failure-driven variant, reading downloaded content is always allowed here.
 */
internal fun RouteDetailViewModel.readOutcome(
    guideId: Int,
    isSignedIn: Boolean,
): OfflineRouteDetailSource.Outcome =
    OfflineRouteDetailSource.readOutcome(
        context = getApplication(),
        routeId = guideId,
        isOfflineFailure = true,
        signedIn = isSignedIn,
    )
