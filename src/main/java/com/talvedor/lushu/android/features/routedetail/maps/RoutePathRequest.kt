/*
 * Fetches one day's path coordinates by its id and returns the raw backend response, without
 * checking success or catching errors.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.PtlsApiService

internal suspend fun pathRequest(
    service: PtlsApiService,
    day: MapGameDay
): BackendResponse =
    service.pathCoordinates(day.id)
