/*
 * Checks WebLoginContract on two points. A challenge is read only from the exact authorize
 * address, with nothing added. A JSON reply is accepted only if it expires soon after the server
 * time, and its browser label is cleaned. reply fills a fixed template and varies only the expiry
 * and a suffix on the browser label.
 */
package com.talvedor.lushu.android.features.weblogin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

class WebLoginContractTest {
    /**
     * A 64-character challenge id, used both in the address and in every reply.
     */
    private val id = "a".repeat(64)
    private fun reply(expires: String, extra: String = "") = Json.parseToJsonElement(
        """{"challengeId":"$id","purpose":"WEB_LOGIN","protocolVersion":1,"confirmationCode":"123456","state":"SCANNED",
           "expiresAt":"$expires","serverTime":"2025-01-01T00:00:00Z","origin":"https://www.tripplanner.example",
           "destination":"平头路书网页版","browserLabel":"Chrome$extra"}""",
    ).jsonObject

    @Test
    fun onlyTheWholeAuthorizeUrlIsAChallenge() {
        assertEquals(id, WebLoginContract.challenge("https://www.tripplanner.example/planner/authorize?challenge=$id"))
        assertNull(WebLoginContract.challenge("https://www.tripplanner.example/planner/authorize?challenge=$id&x=1"))
    }

    @Test
    fun repliesMustBeShortLivedAndLabelsAreCleaned() {
        // The bell control character added to the label is stripped. An expiry one minute after
        // the server time gives 60,000 ms remaining.
        val ok = WebLoginContract.read(reply("2025-01-01T00:01:00Z", "\u0007"), id, requireOrigin = true)
        assertEquals("Chrome", ok.browser)
        assertEquals(60_000L, ok.remainingMs)
        try {
            // An expiry five minutes after the server time must be rejected as InvalidResponse.
            WebLoginContract.read(reply("2025-01-01T00:05:00Z"), id, requireOrigin = true)
            fail()
        } catch (e: WebLoginFault) {
            assertEquals(WebLoginFault.InvalidResponse, e)
        }
    }
}
