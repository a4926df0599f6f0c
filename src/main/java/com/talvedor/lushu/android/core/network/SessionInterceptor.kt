/*
 * Inspects JSON responses for a token-expired code and reports session loss. After the request
 * proceeds, the body is read into a string and its top-level "code" is parsed. A code in
 * AppConfig.TOKEN_EXPIRED_CODES sends SessionExpired or LoginNeededHint through emitEvent, unless
 * the request's ExplicitAuthToken tag suppresses events. The caller then receives a response
 * rebuilt from the buffered text.
 */
package com.talvedor.lushu.android.core.network

import com.talvedor.lushu.android.core.auth.AuthTokenAccess
import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.map.MapPerfLog
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class SessionInterceptor(
    private val tokenStore: AuthTokenAccess,
    private val emitEvent: (SessionCenter.Event) -> Unit = SessionCenter::emit
) : Interceptor {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Requests tagged as package downloads skip all inspection and pass through unchanged.
        if (request.tag(DownloadPackageFileRequest::class.java) != null) {
            return chain.proceed(request)
        }
        // The token is captured before proceeding, so the expiry check uses the token this request
        // actually sent rather than whatever is stored later.
        val requestToken = request.header("token")
        val response = chain.proceed(request)
        val body = response.body ?: return response
        val contentType = body.contentType()
        // Untyped or non-JSON bodies are returned untouched and never read.
        if (contentType == null || !contentType.subtype.contains("json")) return response
        val traceBounds = MapPerfLog.enabled && safeCallLabel(request) == "PtlsApiService.mapRoutesByBounds"

        val bodyReadStartedAt = System.nanoTime()
        val bodyContent = body.string()
        if (traceBounds) MapPerfLog.step("bounds.bodyRead", bodyReadStartedAt, "chars=${bodyContent.length}")
        val sessionParseStartedAt = System.nanoTime()
        // Malformed JSON, a non-object root and a non-numeric code all collapse to null, so no
        // session event fires.
        val code = runCatching {
            (((json.parseToJsonElement(bodyContent) as? JsonObject)?.get("code")) as? JsonPrimitive)
                ?.content?.toIntOrNull()
        }.getOrNull()
        if (traceBounds) MapPerfLog.step("bounds.sessionCodeParse", sessionParseStartedAt)

        if (code != null && code in AppConfig.TOKEN_EXPIRED_CODES) {
            val explicitAuthToken = request.tag(ExplicitAuthToken::class.java)
            if (explicitAuthToken?.suppressSessionEvents != true) {
                // When a token was sent, SessionExpired fires only if clearIfCurrent returns true
                // for that token.
                if (requestToken != null) {
                    if (tokenStore.clearIfCurrent(requestToken)) {
                        emitEvent(SessionCenter.Event.SessionExpired)
                    }
                } else if (tokenStore.readToken() == null) {
                    emitEvent(SessionCenter.Event.LoginNeededHint)
                }
            }
        }

        // The original body was consumed above, so hand back a fresh one with the same content
        return response.newBuilder()
            .body(bodyContent.toResponseBody(contentType.toString().toMediaType()))
            .build()
    }
}
