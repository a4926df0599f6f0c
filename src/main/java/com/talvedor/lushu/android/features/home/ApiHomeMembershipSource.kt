/*
 * Supplies home membership data by requesting user detail from the API client's service, with the
 * given token wrapped as explicit auth, and returns the raw backend response.
 */
package com.talvedor.lushu.android.features.home

import android.app.Application
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken

internal class ApiHomeMembershipSource(private val application: Application) : HomeMembershipSource {
    override suspend fun profile(token: String): BackendResponse =
        ApiClient.service(application).userInfoDetail(ExplicitAuthToken(token))
}
