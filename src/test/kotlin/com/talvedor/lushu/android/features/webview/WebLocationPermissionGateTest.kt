/*
 * Tests WebLocationPermissionGate, which lets a page ask for geolocation only from the booking
 * page's https origin, and only while the privacy flag is true. The gate reads the current
 * document and the flag through lambdas over the mutable fields, so a test can change them between
 * requests. answers records every callback value in order.
 */
package com.talvedor.lushu.android.features.webview

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WebLocationPermissionGateTest {
    private val page = "https://htravel.huazhu.com/booking"
    private var current = page
    private var privacy = true
    private val answers = mutableListOf<Boolean>()
    private val gate = WebLocationPermissionGate(page, { current }, { privacy })

    @Test
    fun onlyTheBookingOriginOfTheCurrentDocumentMayLocate() {
        // Each refused request still answers its callback with false. With the two refusals here
        // and the refusal of first, that gives three falses before second's true.
        assertNull(gate.request("https://evil.example") { answers += it })
        privacy = false
        assertNull(gate.request("https://htravel.huazhu.com") { answers += it })
        privacy = true
        val first = gate.request("https://htravel.huazhu.com") { answers += it }!!
        // A newer prompt answers the older one with a refusal, and a stale id stays unanswered.
        val second = gate.request("https://htravel.huazhu.com") { answers += it }!!
        gate.resolve(first.id, true, true, true)
        gate.resolve(second.id, userAllowed = true, nativePermission = true, systemLocation = true)
        assertEquals(listOf(false, false, false, true), answers)
        // A port other than the default makes the address no origin at all.
        assertNull(huazhuHttpsOrigin("https://htravel.huazhu.com:8443/x"))
    }

    @Test
    fun navigatingAwayRefusesThePendingPromptOnce() {
        // After both navigations exactly one false is recorded. The later resolve of the same id
        // adds nothing.
        val request = gate.request("https://htravel.huazhu.com") { answers += it }!!
        gate.navigationStarted(page)
        gate.navigationStarted("https://htravel.huazhu.com/other")
        gate.resolve(request.id, true, true, true)
        assertEquals(listOf(false), answers)
    }
}
