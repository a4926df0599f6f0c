package com.talvedor.lushu.android.features.home

import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.PtlsApiService

/** Fetches one page of the route-region list (maps to [PtlsApiService.allRoutesGuides]). */
internal suspend fun fetchRouteRegions(
    service: PtlsApiService,
    page: Int,
    limit: Int,
): BackendResponse = service.allRoutesGuides(page, limit)
