/*
 * Reads one day's map payload for a guide from offline storage, keyed by the day's journey type
 * and id; the result may be null.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.features.offline.OfflineJourneyDaySource

internal fun readRecommendedDayMap(
    model: RouteOverviewMapViewModel,
    guideId: Int,
    day: MapGameDay,
): JourneyDayMapPayload? {
    return OfflineJourneyDaySource.readDayMap(
        model.getApplication(),
        guideId,
        day.journeyType,
        day.id,
        true,
    )
}
