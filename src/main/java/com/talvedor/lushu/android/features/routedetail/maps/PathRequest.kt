/*
 * Fetches path coordinates for the main journey and returns the raw response; the caller checks
 * success, parses it and handles any exception.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.PtlsApiService

internal class PathRequest(
    private val api: PtlsApiService,
    private val mainJourneyId: String,
) {
    suspend operator fun invoke(): BackendResponse = api.pathCoordinates(mainJourneyId)
}
