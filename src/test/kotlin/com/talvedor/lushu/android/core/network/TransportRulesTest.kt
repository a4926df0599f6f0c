/*
 * Checks how outgoing requests are rewritten or refused, on the plain JVM without Robolectric. The
 * client puts the interceptors under test ahead of a final interceptor that records the request
 * and answers "{}". sentBody reads back the body and media type as they would have been sent. The
 * guard test clears `sent` first, so a refused call can be shown never to have reached the fake
 * network.
 */
package com.talvedor.lushu.android.core.network

import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class TransportRulesTest {
    /**
     * Stays null until a request reaches the fake network, and is reset in the guard test.
     */
    private val sent = AtomicReference<Request>()

    // The last interceptor answers in place of the network and keeps what would have been sent.
    private fun client(vararg interceptors: Interceptor) = OkHttpClient.Builder().apply {
        interceptors.forEach { addInterceptor(it) }
        addInterceptor { chain ->
            sent.set(chain.request())
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
                .message("OK").body("{}".toResponseBody()).build()
        }
    }.build()

    private fun post(path: String, json: String) = Request.Builder()
        .url("http://localhost$path")
        .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()

    /**
     * Writes the recorded body into an okio Buffer to get its media type and UTF-8 text; it needs
     * a request with a body in `sent`.
     */
    private fun sentBody(): Pair<String?, String> {
        val body = sent.get().body!!
        val buffer = Buffer().also { body.writeTo(it) }
        return body.contentType()?.toString() to buffer.readUtf8()
    }

    @Test
    fun jsonPostToFormPathIsSentAsForm() {
        // Top-level JSON fields become form pairs. The nested object {"a":1} is written back as
        // JSON text and URL-encoded, so tag becomes %7B%22a%22%3A1%7D.
        client(ContentTypeInterceptor()).newCall(post("/lx-api/routesguides/getRoute", """{"id":7,"tag":{"a":1}}""")).execute()
        val (type, text) = sentBody()
        // The rewritten type carries no charset parameter.
        assertEquals("application/x-www-form-urlencoded", type)
        assertEquals("id=7&tag=%7B%22a%22%3A1%7D", text)
    }

    @Test
    fun jsonPathsAndNonObjectBodiesStayJson() {
        val client = client(ContentTypeInterceptor())
        // The route-gifts path keeps JSON. getJourneyPath keeps JSON even without the "/lx-api"
        // prefix, and getRoute keeps an array body as is, so only object bodies on form paths are
        // converted.
        client.newCall(post("/lx-api/api/v1/route-gifts", """{"id":7}""")).execute()
        assertEquals("""{"id":7}""", sentBody().second)
        client.newCall(post("/routesguides/getJourneyPath", """{"id":7}""")).execute()
        assertEquals("""{"id":7}""", sentBody().second)
        client.newCall(post("/routesguides/getRoute", """[1,2]""")).execute()
        assertEquals("[1,2]", sentBody().second)
        // "/apix/list" is not treated as a JSON path.
        assertFalse(ContentTypePolicy.isJsonBody("/apix/list"))
    }

    @Test
    fun defaultTransportRefusesWritesOutsideItsList() {
        val client = client(DefaultTransportRequestGuard())
        // An allowed POST passes through with its path unchanged.
        client.newCall(post("/lx-api/poi/getPoiList", "{}")).execute()
        assertEquals("/lx-api/poi/getPoiList", sent.get().url.encodedPath)
        sent.set(null)
        try {
            // A refused write surfaces as an IOException from execute, and `sent` stays null.
            client.newCall(post("/api/v1/orders", "{}")).execute()
            fail("a POST outside the list must not be sent")
        } catch (expected: IOException) {
            assertEquals(null, sent.get())
        }
        // The allow list depends on the method: PUT is refused on a path that allows POST, while
        // GET passes on a path not on the list.
        assertFalse(DefaultTransportRequestPolicy.allows("PUT", "/poi/getPoiList"))
        assertTrue(DefaultTransportRequestPolicy.allows("GET", "/api/v1/orders"))
    }
}
