/*
 * Sends v4 trip-plan HTTP calls using the token captured when the wire was built, and turns each
 * backend envelope into a JSON result or a Trip40Fault. request wraps requestOnce in
 * trip40ReadRecovery and passes owner so the recovery can check which account is active.
 * requestOnce routes each call to one of two services. It runs the owner check both before and
 * after the network call, so a token change during a request raises ACCOUNT_CHANGED instead of
 * returning the response.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import android.content.Context
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

internal class Trip40RemoteWire(
    private val context: Context,
    private val token: String
) : Trip40Wire {
    companion object {
        /**
         * Used only to decode response envelopes read from error bodies; unknown fields are
         * ignored rather than failing the decode.
         */
        private val faultJson = Json { ignoreUnknownKeys = true }
        /**
         * A missing stored token becomes an empty string, which requestOnce later rejects with
         * LOGIN_REQUIRED.
         */
        fun current(context: Context) = Trip40RemoteWire(
            context = context,
            token = TokenStore.shared(context).readToken().orEmpty()
        )
    }

    /**
     * Throws ACCOUNT_CHANGED with status 401 whenever the stored token differs from the one this
     * wire was created with.
     */
    private fun owner() {
        if (TokenStore.shared(context).readToken().orEmpty() != token) {
            throw Trip40Fault("ACCOUNT_CHANGED", 401)
        }
    }

    override suspend fun request(
        method: String,
        path: String,
        body: JsonObject?,
        query: Map<String, String>
    ) = trip40ReadRecovery(
        method = method,
        owner = ::owner,
        read = { requestOnce(method, path, body, query) }
    )

    private suspend fun requestOnce(
        method: String,
        path: String,
        body: JsonObject?,
        query: Map<String, String>
    ): JsonElement {
        // Only v4 trip-plan endpoints, plus a couple of read-only lookups, may go through this wire.
        require(
            path == "app/trip-plans/v4" ||
                path.startsWith("app/trip-plans/v4/") ||
                method == "GET" &&
                path in setOf("app/trip-plans/poi-search", "routesguides/getRoutesGuidesDetail")
        )
        // This runs before the blank-token test, so a changed account reports ACCOUNT_CHANGED
        // rather than LOGIN_REQUIRED.
        owner()
        if (token.isBlank()) throw Trip40Fault("LOGIN_REQUIRED", 401)
        // Calls that trip40ExtendedRouting selects go to the routing service; every other call
        // uses the mutation service.
        val service = if (trip40ExtendedRouting(method, path)) {
            ApiClient.trip40RoutingService(context)
        } else {
            ApiClient.mutationService(context)
        }
        val explicitToken = ExplicitAuthToken(token)
        val response = when (method) {
            "GET" -> service.trip40Get(
                path = path,
                query = query,
                auth = explicitToken
            )

            "POST" -> service.trip40Post(
                path = path,
                body = body ?: buildJsonObject { },
                auth = explicitToken
            )

            "PUT" -> service.trip40Put(
                path = path,
                body = body ?: buildJsonObject { },
                auth = explicitToken
            )

            "DELETE" -> service.trip40Delete(path = path, auth = explicitToken)
            else -> error("Unsupported trip method")
        }
        // Checked again because the account may have switched while the call was in flight.
        owner()
        // Error bodies are parsed from at most the first 8 KiB.
        val data = response.body() ?: response.errorBody()?.use { errorBody ->
            val encoded = errorBody.source().run {
                // Buffers at most 8 KiB plus one byte, and the read takes at most 8192 bytes. For
                // a 20 KiB error body, only the first 8192 bytes are decoded, so truncated JSON
                // fails to parse.
                request(8 * 1024L + 1L)
                readUtf8(minOf(buffer.size, 8 * 1024L))
            }
            // A parse failure leaves data null, which leads to the generic fault below.
            runCatching {
                faultJson.decodeFromString(BackendResponse.serializer(), encoded)
            }.getOrNull()
        }
        // Success requires an HTTP 2xx status, a parsed envelope and code 0; a null payload is
        // returned as JsonNull.
        if (response.isSuccessful && data != null && data.code == 0) {
            return data.data ?: JsonNull
        }
        // The reason is taken from the payload when present; otherwise status 401 maps to
        // LOGIN_REQUIRED and any other status to SERVICE_UNAVAILABLE, and retryAfterSeconds
        // defaults to 0.
        val root = data?.data as? JsonObject
        throw Trip40Fault(
            root?.text("reason") ?: if (response.code() == 401) "LOGIN_REQUIRED" else "SERVICE_UNAVAILABLE",
            response.code(),
            root?.number("retryAfterSeconds") ?: 0,
            root?.get("routingFailure") as? JsonObject
        )
    }

}
