/*
 * Holds what an offline route overview displays: a journey map payload, Int-tagged lists of
 * DoubleArray segments, recommended days and niche items. Each section can also carry an optional
 * message, and these messages default to null.
 */
package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.features.routedetail.maps.JourneyDayMapPayload
import com.talvedor.lushu.android.features.routedetail.maps.MapGameDay
import com.talvedor.lushu.android.features.routedetail.maps.MapGameNicheItem

internal data class OfflineRouteOverviewData(
    val payload: JourneyDayMapPayload,
    val daySegments: List<Pair<Int, List<DoubleArray>>>,
    val recommendedDays: List<MapGameDay>,
    val nicheItems: List<MapGameNicheItem>,
    val dayMessage: String? = null,
    val poiMessage: String? = null,
    val nicheMessage: String? = null,
)
