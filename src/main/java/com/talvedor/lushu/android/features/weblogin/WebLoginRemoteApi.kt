/*
 * Sends web login scan and decision requests with an explicit app token and turns failures into
 * WebLoginFault values. Both requests go through call, which checks token ownership before and
 * after the network request. On success, call returns the data object. Otherwise it finds an error
 * code from the parsed body or the raw error body and maps it to a fault.
 */
package com.talvedor.lushu.android.features.weblogin

import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.PtlsApiService
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class WebLoginRemoteApi(
    private val service: PtlsApiService,
    private val token: String,
    private val readToken: () -> String?,
) : WebLoginApi {
    // Fails unless this is an app token that is still the one currently stored.
    private fun owner() {
        if (!token.startsWith("APP_") || readToken() != token) throw WebLoginFault.Account
    }

    override suspend fun scan(id: String) = call(false, buildJsonObject { put("challengeId", id) })

    override suspend fun decide(id: String, code: String, approve: Boolean) =
        call(true, buildJsonObject {
            put("challengeId", id)
            put("confirmationCode", code)
            put("approve", approve)
        })

    private suspend fun call(decide: Boolean, body: JsonObject): JsonObject {
        owner()
        val response = if (decide) {
            service.webLoginDecision(body, ExplicitAuthToken(token))
        } else {
            service.webLoginScan(body, ExplicitAuthToken(token))
        }
        // Checked again because the stored token may have changed while the request was suspended,
        // so a reply for another account becomes Account.
        owner()
        val value = response.body()
        // Success needs an HTTP 2xx status, a parsed body and code 0, and data must be a JSON
        // object or the call fails with InvalidResponse.
        if (response.isSuccessful && value != null && value.code == 0) {
            return value.data as? JsonObject ?: throw WebLoginFault.InvalidResponse
        }
        // Without a parsed body, read the error code from at most 4 KiB of the error body.
        val code = value?.code ?: response.errorBody()?.use {
            try {
                val source = it.source()
                source.request(4096)
                // Buffering may stop short of 4096 bytes, so the read takes only what is buffered,
                // capped at 4096.
                val root = Json.Default.parseToJsonElement(source.readUtf8(minOf(source.buffer.size, 4096L))).jsonObject
                root["code"]?.jsonPrimitive?.intOrNull
            } catch (e: Exception) {
                null
            }
        }
        // Cases are checked in order, so code 25004 with HTTP 401 gives Expired, not Account.
        throw when {
            code == 25004 || response.code() == 410 -> WebLoginFault.Expired
            code == 25006 -> WebLoginFault.Conflict
            code in setOf(25002, 25007) || code in AppConfig.TOKEN_EXPIRED_CODES || response.code() == 401 -> WebLoginFault.Account
            code == 25008 -> WebLoginFault.Limited
            else -> WebLoginFault.Unavailable
        }
    }
}
