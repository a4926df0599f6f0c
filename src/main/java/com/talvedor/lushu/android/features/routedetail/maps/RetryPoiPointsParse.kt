/*
 * Extracts route POI points from a backend response's data field through the shared parser.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.BackendResponse

internal fun retryPoiPointsParse(response: BackendResponse): List<RoutePoiPoint> {
    return parseRoutePoiPoints(response.data)
}
