/*
 * Loads one guide's day list and maps it to MapGameDay values, wrapped in a Result.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.PtlsApiService

internal class DayRequest(
    private val api: PtlsApiService,
    private val guideId: Int,
) {
    suspend operator fun invoke(): Result<List<MapGameDay>> = runCatching {
        val response = api.journeyList(guideId, 1)
        if (!response.isSuccess) {
            // The thrown error becomes a failed Result carrying this message.
            error(response.displayMessage)
        }
        MapGameDayMapper.map(response.data)
    }
}
