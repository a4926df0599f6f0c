/*
 * Checks session handling, auth headers, the response envelope and image URL rules. The OkHttp
 * client's last interceptor stands in for the network: it answers every call with HTTP 200 and a
 * fixed JSON body, and records the request it received. Interceptors under test are added ahead of
 * it, so `sent` holds the request after they rewrote it. Tokens is an in-memory AuthTokenAccess
 * shared by AuthInterceptor and SessionInterceptor, which lets a test see the stored token being
 * cleared. The image test calls ImageVariantSelector directly, with no client.
 */
package com.talvedor.lushu.android.core.network

import com.talvedor.lushu.android.core.auth.AuthTokenAccess
import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    /**
     * clearIfCurrent clears only when the stored token still equals expected, and returns whether
     * it did. With "APP_2" stored and "APP_old" expected, it returns false and keeps "APP_2".
     */
    private class Tokens(var token: String?) : AuthTokenAccess {
        override fun readToken() = token
        override fun clearIfCurrent(expected: String) = (token == expected).also { if (it) token = null }
    }

    /**
     * Holds the last request that reached the fake network.
     */
    private val sent = AtomicReference<Request>()

    /**
     * HTTP status is always 200, so only the backend code inside reply can trigger session
     * handling.
     */
    private fun client(reply: String, vararg interceptors: Interceptor) = OkHttpClient.Builder().apply {
        interceptors.forEach { addInterceptor(it) }
        addInterceptor { chain ->
            sent.set(chain.request())
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(reply.toResponseBody("application/json".toMediaType())).build()
        }
    }.build()

    /**
     * Paths are appended under "/lx-api". A given ExplicitAuthToken is attached as a request tag
     * keyed by its class.
     */
    private fun get(path: String, tag: ExplicitAuthToken? = null) =
        Request.Builder().url("http://localhost/lx-api$path").apply { tag?.let { tag(ExplicitAuthToken::class.java, it) } }.build()

    @Test
    fun anExpiredCodeEndsOnlyTheSessionThatSentIt() {
        val tokens = Tokens("APP_1")
        val events = mutableListOf<SessionCenter.Event>()
        // The reply's code 10020 is expected to clear the current token and emit exactly one
        // SessionExpired event.
        val client = client("""{"code":10020,"msg":"expired"}""", AuthInterceptor(tokens), SessionInterceptor(tokens) { events += it })
        client.newCall(get("/api/user/info")).execute()
        assertNull(tokens.token)
        assertEquals(listOf(SessionCenter.Event.SessionExpired), events)

        // Signed out already: only a hint to log in.
        client.newCall(get("/api/user/info")).execute()
        // The token is now null, so the same code only yields LoginNeededHint.
        assertEquals(SessionCenter.Event.LoginNeededHint, events.last())

        // A request that carries its own token and asks for quiet changes nothing.
        tokens.token = "APP_2"
        // The explicit token "APP_old" differs from the stored "APP_2" and asks for no session
        // events, so the stored token survives and no third event is added.
        client.newCall(get("/api/user/info", ExplicitAuthToken("APP_old", suppressSessionEvents = true))).execute()
        assertEquals("APP_2", tokens.token)
        assertEquals(2, events.size)
    }

    @Test
    fun tokensGoAsHeadersAndTokenOnlyContractsCarryNoBearer() {
        val tokens = Tokens("APP_1")
        val client = client("""{"code":0}""", AuthInterceptor(tokens))
        client.newCall(get("/api/user/info")).execute()
        // A normal API path carries the token both as a raw "token" header and as a Bearer
        // Authorization header.
        assertEquals("APP_1", sent.get().header("token"))
        assertEquals("Bearer APP_1", sent.get().header("Authorization"))
        // The wechat-pay query path is a token-only contract: it keeps the "token" header but has
        // no Authorization.
        client.newCall(get("/app/wechat-pay/query-order")).execute()
        assertEquals("APP_1", sent.get().header("token"))
        assertNull(sent.get().header("Authorization"))
        // An explicit empty token overrides the stored "APP_1" and leaves the token header off.
        client.newCall(get("/api/user/info", ExplicitAuthToken(""))).execute()
        assertNull(sent.get().header("token"))
    }

    @Test
    fun theEnvelopeSucceedsOnZeroOr200AndOtherwiseThrowsItsMessage() {
        // Both 200 and 0 count as success; a default BackendResponse does not.
        assertTrue(BackendResponse(code = 200).isSuccess)
        assertEquals(JsonPrimitive(1), BackendResponse(code = 0, data = JsonPrimitive(1)).dataOrThrow())
        assertFalse(BackendResponse().isSuccess)
        try {
            // A blank msg is replaced by fixed fallback copy in the exception, while the numeric
            // code is kept as given.
            BackendResponse(code = 23907, msg = " ").dataOrThrow()
            fail()
        } catch (error: BackendFailureException) {
            assertEquals(23907, error.code)
            assertEquals("操作没成功，请稍后再试", error.message)
        }
    }

    @Test
    fun imagesFallBackToTheirLegacyPathUnderTheImageBase() {
        val owner = buildJsonObject { put("coverImg", "lx-images/route/1.png") }
        val card = ImageVariantSelector.selectWithBase(owner, "coverVariants", ImageVariantTarget.Card, "http://img", "coverImg")
        assertEquals("http://img/route/1.png", card?.initialUrl)
        // The Marker target gets no legacy fallback from the same owner.
        assertNull(ImageVariantSelector.selectWithBase(owner, "coverVariants", ImageVariantTarget.Marker, "http://img", "coverImg"))
        // A protocol-relative URL is given an https scheme.
        assertEquals("https://cdn/x.png", ImageVariantSelector.normalizeUrl("//cdn/x.png"))
    }
}
