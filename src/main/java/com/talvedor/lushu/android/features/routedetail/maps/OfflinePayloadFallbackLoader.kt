/*
 * Reads a journey day map from downloaded content after a load has failed with the given error,
 * returning null when the offline source yields none.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.app.Application
import com.talvedor.lushu.android.core.network.canTryDownloadedContent
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import com.talvedor.lushu.android.features.offline.OfflineJourneyDaySource

class OfflinePayloadFallbackLoader(
    private val viewModel: JourneyDayMapViewModel,
    private val guideId: Int,
    private val journeyType: Int,
    private val journeyId: String,
    private val error: Throwable,
) {
    suspend operator fun invoke(): JourneyDayMapPayload? {
        // The last argument is true when canTryDownloadedContent accepts the error or when no
        // usable internet network exists; a device with a connection and an unaccepted error
        // passes false.
        return OfflineJourneyDaySource.readDayMap(
            viewModel.getApplication<Application>(),
            guideId,
            journeyType,
            journeyId,
            error.canTryDownloadedContent() || !viewModel.getApplication<Application>().hasUsableInternetNetwork(),
        )
    }
}
