/*
 * Abstract transport that sends a JSON request by method and path, with an optional body and query
 * map.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

interface Trip40Wire {
    /**
     * Being suspend, this can only be called from a coroutine.
     */
    suspend fun request(method: String, path: String, body: JsonObject? = null, query: Map<String, String> = emptyMap()): JsonElement
}
