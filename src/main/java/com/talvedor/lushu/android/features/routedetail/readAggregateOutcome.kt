/*
 * Reads downloaded route detail after an online load fails. The failure is treated as offline when
 * its type allows downloaded content or when the device is not online.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.network.canTryDownloadedContent
import com.talvedor.lushu.android.features.offline.OfflineRouteDetailSource

internal fun RouteDetailViewModel.readAggregateOutcome(
    guideId: Int,
    failure: Throwable,
    isSignedIn: Boolean,
): OfflineRouteDetailSource.Outcome =
    OfflineRouteDetailSource.readOutcome(
        context = getApplication(),
        routeId = guideId,
        isOfflineFailure = failure.canTryDownloadedContent() || !isOnline(),
        signedIn = isSignedIn,
    )
