/*
 * Wraps one RouteAccessQuery.fetchJourney call for a single guide, passing the fixed arguments 2
 * and false along with the stored sign-in state and token.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.features.routedetail.access.JourneyEndpointResult
import com.talvedor.lushu.android.features.routedetail.access.RouteAccessQuery

internal class MinorDeferredFetch(
    private val api: PtlsApiService,
    private val guideId: Int,
    private val isSignedIn: Boolean,
    private val auth: ExplicitAuthToken?,
) {
    /**
     * The query result is returned unchanged, null included, and each call runs a new query.
     */
    suspend operator fun invoke(): JourneyEndpointResult? =
        RouteAccessQuery.fetchJourney(
            api,
            guideId,
            2,
            isSignedIn,
            false,
            auth,
        )
}
