package com.talvedor.lushu.android.features.home

import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.PtlsApiService
import kotlinx.coroutines.withTimeoutOrNull

/** Fetches the route-region list with a hard timeout; null means the attempt timed out. */
internal suspend fun routeRegionsWithTimeout(
    service: PtlsApiService,
    page: Int,
    limit: Int,
): BackendResponse? = withTimeoutOrNull(6_000) { fetchRouteRegions(service, page, limit) }
