/*
 * Implements MembershipAccountSource over the backend through ApiClient, passing the caller's
 * token explicitly on each call. profile uses the regular service, while redeem goes through the
 * mutation service with the JSON body {"code": code}.
 */
package com.talvedor.lushu.android.features.membership

import android.app.Application
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ApiMembershipAccountSource(private val application: Application) : MembershipAccountSource {
    override suspend fun profile(token: String): BackendResponse =
        ApiClient.service(application).userInfoDetail(ExplicitAuthToken(token))

    override suspend fun redeem(code: String, token: String): BackendResponse =
        ApiClient.mutationService(application).redeemActivationCode(
            buildJsonObject { put("code", code) },
            ExplicitAuthToken(token),
        )
}
