/*
 * Pairs a JSON payload with a flag saying whether the response was authenticated.
 */
package com.talvedor.lushu.android.features.routedetail.access

import kotlinx.serialization.json.JsonElement

data class JourneyEndpointResult(
    val data: JsonElement,
    val authenticated: Boolean,
)
