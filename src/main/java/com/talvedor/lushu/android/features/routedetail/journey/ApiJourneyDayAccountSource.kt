/*
 * Implements JourneyDayAccountSource by forwarding each call to the ApiClient service built from
 * the Application, wrapping raw tokens in ExplicitAuthToken.
 */
package com.talvedor.lushu.android.features.routedetail.journey

import android.app.Application
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken

internal class ApiJourneyDayAccountSource(private val application: Application) : JourneyDayAccountSource {
    override suspend fun profile(token: String) = ApiClient.service(application).userInfoDetail(ExplicitAuthToken(token))
    override suspend fun authenticatedDay(journeyId: String, token: String) =
        ApiClient.service(application).journeyDetail(journeyId, ExplicitAuthToken(token))
    /**
     * Uses the no-login endpoint, so no token is sent.
     */
    override suspend fun publicDay(journeyId: String) = ApiClient.service(application).journeyDetailNoLogin(journeyId)
}
