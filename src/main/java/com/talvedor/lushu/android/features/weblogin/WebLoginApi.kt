/*
 * Suspending calls that fetch a challenge by id and send an approve-or-reject decision, both
 * returning raw JSON.
 */
package com.talvedor.lushu.android.features.weblogin

import kotlinx.serialization.json.JsonObject

interface WebLoginApi {
    suspend fun scan(id: String): JsonObject
    suspend fun decide(id: String, code: String, approve: Boolean): JsonObject
}
