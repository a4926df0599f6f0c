/*
 * Requests the route pictures for one guide with the fixed arguments 1 and 12 and the optional
 * token.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.PtlsApiService
import kotlinx.serialization.json.JsonElement

internal class PhotosRouteFetch(
    private val api: PtlsApiService,
    private val guideId: Int,
    private val auth: ExplicitAuthToken?,
) {
    suspend operator fun invoke(): JsonElement? {
        val response = api.routePics(guideId, 1, 12, auth = auth)
        // A response whose isSuccess is false yields null instead of its data.
        return if (response.isSuccess) response.data else null
    }
}
