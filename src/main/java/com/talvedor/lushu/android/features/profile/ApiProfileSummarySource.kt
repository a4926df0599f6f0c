/*
 * Supplies data for the profile summary. user() fetches user details with an explicit token and
 * throws on failure, while publishedRouteCount() fetches the route summary without passing a
 * token.
 */
package com.talvedor.lushu.android.features.profile

import android.app.Application

import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.features.home.RouteSummary

internal class ApiProfileSummarySource(
    private val application: Application,
) : ProfileSummarySource {
    override suspend fun user(
        token: String,
    ): ProfileSummary {
        val response = ApiClient.service(application).userInfoDetail(
            auth = ExplicitAuthToken(token),
        )
        if (!response.isSuccess) {
            error(response.displayMessage)
        }
        return ProfileSummaryMapper.user(response.data)
    }

    /**
     * Unlike user(), an unsuccessful response yields null here rather than an exception.
     */
    override suspend fun publishedRouteCount(): Int? {
        val response = ApiClient.service(application).routesSummary()
        return response.takeIf { it.isSuccess }
            ?.let { RouteSummary.from(it.data) }
            ?.publishedRouteCount
    }
}
