/*
 * Suspend backend calls for a booking flow, each taking a token: profile, adding a named user and
 * a query return a backend response, and launch returns raw JSON.
 */
package com.talvedor.lushu.android.features.routedetail.hz

import com.talvedor.lushu.android.core.network.BackendResponse
import kotlinx.serialization.json.JsonElement

interface HzBookingSource {
    suspend fun profile(token: String): BackendResponse

    suspend fun addUser(name: String, token: String): BackendResponse

    suspend fun query(token: String): BackendResponse

    suspend fun launch(token: String): JsonElement
}
