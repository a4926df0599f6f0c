/*
 * Tests HuazhuAvailabilityController with an injected reader and clock, plus the launch URL check
 * and the single-use web target cache. Contracts are built from a status and a version literal, so
 * the JSON type of contractVersion can be changed.
 */
package com.talvedor.lushu.android.features.routedetail.hz

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HuazhuAvailabilityTest {
    private fun contract(status: String, version: String = "1") =
        Json.parseToJsonElement("""{"code":0,"data":{"contractVersion":$version,"validForSeconds":60,"status":"$status"}}""")

    @Test
    fun onlyAnExactAvailableContractInTheForegroundGrantsAMinuteLease() = runBlocking {
        var now = 10_000L
        var reply: JsonElement = contract("AVAILABLE")
        val controller = HuazhuAvailabilityController(read = { reply }, clock = { now })
        // refresh grants nothing until the controller is told it is in the foreground.
        assertFalse(controller.refresh())
        controller.foreground(true)
        assertTrue(controller.refresh())
        assertTrue(controller.available())
        // The lease lasts 60 seconds from 10000 ms, so at 70000 ms it has lapsed.
        now = 70_000L
        assertFalse(controller.available())
        // A quoted string version fails the exact contract check.
        reply = contract("AVAILABLE", version = "\"1\"")
        assertFalse(controller.refresh())
        reply = contract("PAUSED")
        assertFalse(controller.refresh())
        // Moving to the background drops availability.
        controller.foreground(false)
        assertFalse(controller.available())
    }

    @Test
    fun launchUrlsAndWebTargetsAreChecked() {
        val good = "https://htravelserver.huazhu.com/authentication/basicLogin?cardId=1&travelType=2&userNumber=3&authorizeSign=4"
        val launch = { url: String -> Json.parseToJsonElement("""{"code":0,"data":{"contractVersion":1,"validForSeconds":60,"webUrl":"$url"}}""") }
        assertEquals(good, huazhuLaunchUrl(launch(good)))
        // An http scheme or an extra query parameter is rejected.
        assertNull(huazhuLaunchUrl(launch(good.replace("https", "http"))))
        assertNull(huazhuLaunchUrl(launch("$good&extra=1")))
        var now = 0L
        val cache = HuazhuWebTargetCache { now }
        val key = cache.offer(good)
        // An unknown key returns null, and the first key has expired by 60000 ms. A fresh key can
        // be taken only once.
        assertNull(cache.take("huazhu-other"))
        now = 60_000L
        assertNull(cache.take(key))
        val fresh = cache.offer(good)
        assertEquals(good, cache.take(fresh))
        assertNull(cache.take(fresh))
    }
}
