/*
 * Wraps one RouteAccessQuery.fetchJourney call for a single guide, passing the fixed arguments 1
 * and true. Unlike the sibling fetch wrappers, it treats a null result as a failure.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.features.routedetail.access.JourneyEndpointResult
import com.talvedor.lushu.android.features.routedetail.access.RouteAccessQuery

internal class JourneyDeferredFetch(
    private val api: PtlsApiService,
    private val guideId: Int,
    private val isSignedIn: Boolean,
    private val auth: ExplicitAuthToken?,
) {
    /**
     * A null from the query becomes an IllegalStateException through error, so callers get either
     * a non-null result or a thrown failure.
     */
    suspend operator fun invoke(): JourneyEndpointResult =
        RouteAccessQuery.fetchJourney(
            api,
            guideId,
            1,
            isSignedIn,
            true,
            auth,
        ) ?: error("线路行程数据为空")
}
