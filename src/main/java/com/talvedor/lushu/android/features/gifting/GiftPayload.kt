/*
 * Builds the JSON bodies for the create and claim gift calls. It also generates request ids made
 * of a "gift-" prefix and a random UUID.
 */
package com.talvedor.lushu.android.features.gifting

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object GiftPayload {
    fun create(requestId: String, routeId: Int): JsonObject {
        return buildJsonObject {
            put("requestId", requestId)
            put("routeId", routeId)
        }
    }

    fun claim(claimToken: String): JsonObject {
        return buildJsonObject {
            // The token is trimmed here as well, so callers can pass raw input.
            put("claimToken", claimToken.trim())
        }
    }

    fun newRequestId(): String = "gift-${UUID.randomUUID()}"
}
