package com.talvedor.lushu.android.features.payment

import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.NativeReadResult
import com.talvedor.lushu.android.core.network.NativeRouteDetail
import com.talvedor.lushu.android.core.network.NativeRoutePlanReadMapper

/** Returns the guide id only when the route detail matches [routeId] and names a positive guide. */
fun verifiedGuideIdForPaidRoute(
    routeId: Int,
    response: BackendResponse,
): Int? {
    // Non-positive ids are rejected before parsing.
    if (routeId <= 0) return null
    val detail: NativeRouteDetail? =
        (NativeRoutePlanReadMapper.routeDetail(response) as? NativeReadResult.Success)?.value
    // A failed read, a detail for another route, or a missing or non-positive guide id all give
    // null.
    return detail?.guideId?.takeIf { detail.routeId == routeId && it > 0 }
}
