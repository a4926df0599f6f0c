/*
 * Reads a journey day map from downloaded content with the final flag fixed at true. It needs no
 * error, unlike the fallback loader, which derives that flag from the failure and the network
 * state.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.app.Application
import com.talvedor.lushu.android.features.offline.OfflineJourneyDaySource

class OfflinePayloadLoader(
    private val viewModel: JourneyDayMapViewModel,
    private val guideId: Int,
    private val journeyType: Int,
    private val journeyId: String,
) {
    suspend operator fun invoke(): JourneyDayMapPayload? {
        return OfflineJourneyDaySource.readDayMap(
            viewModel.getApplication<Application>(),
            guideId,
            journeyType,
            journeyId,
            true,
        )
    }
}
