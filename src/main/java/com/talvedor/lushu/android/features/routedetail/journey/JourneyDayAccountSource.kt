/*
 * Declares the backend calls for a journey day: the user's profile, and a day's detail fetched
 * with a token or without login.
 */
package com.talvedor.lushu.android.features.routedetail.journey

import com.talvedor.lushu.android.core.network.BackendResponse

internal interface JourneyDayAccountSource {
    suspend fun profile(token: String): BackendResponse
    suspend fun authenticatedDay(journeyId: String, token: String): BackendResponse
    suspend fun publicDay(journeyId: String): BackendResponse
}
