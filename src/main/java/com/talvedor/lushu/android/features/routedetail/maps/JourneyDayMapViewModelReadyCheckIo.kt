/*
 * Opens the guide's offline route data and answers true only when the result is Ready; any other
 * open result gives false.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.app.Application
import com.talvedor.lushu.android.features.offline.OfflineOpenResult
import com.talvedor.lushu.android.features.offline.OfflineRouteAccess

internal class JourneyDayMapViewModelReadyCheckIo(
    private val application: Application,
    private val guideId: Int,
) {
    suspend operator fun invoke(): Boolean {
        return OfflineRouteAccess.openForGuideId(application, guideId) is OfflineOpenResult.Ready
    }
}
