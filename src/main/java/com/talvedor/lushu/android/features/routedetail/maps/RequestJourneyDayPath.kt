/*
 * Requests one day's path by sending the main journey id, the caller's current date id and the
 * day's journey type as one JSON body.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.PtlsApiService
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun requestJourneyDayPath(
    api: PtlsApiService,
    mainId: String,
    currentDateId: String,
    day: MapGameDay,
) = api.journeyDayPath(
    buildJsonObject {
        put("mainJourneyId", mainId)
        put("dateId", currentDateId)
        put("journeyType", day.journeyType)
    },
)
