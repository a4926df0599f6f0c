/*
 * Backs HzBookingSource with the app's API client: each method wraps the given token in
 * ExplicitAuthToken and forwards it to one backend endpoint, asking ApiClient for the service on
 * every call.
 */
package com.talvedor.lushu.android.features.routedetail.hz

import android.app.Application
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ApiHzBookingSource(private val application: Application) : HzBookingSource {
    override suspend fun profile(token: String): BackendResponse = ApiClient.service(application).userInfoDetail(ExplicitAuthToken(token))
    override suspend fun query(token: String): BackendResponse = ApiClient.service(application).hzQueryUserInfo(ExplicitAuthToken(token))
    /**
     * Only this write uses mutationService, sending a JSON body whose sole field is userName, e.g.
     * {"userName":"x"}.
     */
    override suspend fun addUser(name: String, token: String): BackendResponse =
        ApiClient.mutationService(application).hzAddUser(buildJsonObject { put("userName", name) }, ExplicitAuthToken(token))
    /**
     * Unlike the others, launch returns the raw JsonElement, leaving parsing to the caller.
     */
    override suspend fun launch(token: String): JsonElement = ApiClient.service(application).hzLaunch(ExplicitAuthToken(token))
}
