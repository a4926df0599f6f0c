/*
 * Builds a PhotosRouteFetch for the guide and runs it through the view model's optional helper,
 * returning whatever that helper yields.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.PtlsApiService
import kotlinx.serialization.json.JsonElement

internal class PhotosDeferredFetch(
    private val model: RouteDetailViewModel,
    private val api: PtlsApiService,
    private val guideId: Int,
    private val auth: ExplicitAuthToken?,
) {
    suspend operator fun invoke(): JsonElement? {
        // A new fetch object is built on each call, so no state is shared between invocations.
        val photosFetch = PhotosRouteFetch(api, guideId, auth)
        return model.optional { photosFetch() }
    }
}
