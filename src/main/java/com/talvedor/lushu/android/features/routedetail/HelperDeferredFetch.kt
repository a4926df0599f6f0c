/*
 * Wraps one RouteAccessQuery.fetchJourney call for a single guide in a callable object, passing
 * the fixed arguments 0 and false along with the stored sign-in state and token.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.features.routedetail.access.JourneyEndpointResult
import com.talvedor.lushu.android.features.routedetail.access.RouteAccessQuery

internal class HelperDeferredFetch(
    private val api: PtlsApiService,
    private val guideId: Int,
    private val isSignedIn: Boolean,
    private val auth: ExplicitAuthToken?,
) {
    /**
     * A null result is passed straight through, and nothing is cached, so each call runs the query
     * again.
     */
    suspend operator fun invoke(): JourneyEndpointResult? =
        RouteAccessQuery.fetchJourney(
            api,
            guideId,
            0,
            isSignedIn,
            false,
            auth,
        )
}
