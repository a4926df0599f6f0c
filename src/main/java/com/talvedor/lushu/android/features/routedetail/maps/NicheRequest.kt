/*
 * Wraps the view model's niche route load for one guide in a Result, so any exception thrown there
 * becomes a failure.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.PtlsApiService

internal class NicheRequest(
    private val model: RouteOverviewMapViewModel,
    private val api: PtlsApiService,
    private val guideId: Int,
) {
    suspend operator fun invoke(): Result<RouteOverviewMapViewModel.NicheLoad> = runCatching {
        model.loadNicheRoutes(api, guideId)
    }
}
