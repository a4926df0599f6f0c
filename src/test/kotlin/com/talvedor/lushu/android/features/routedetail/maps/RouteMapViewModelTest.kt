/*
 * Drives the overview and day map view models directly, each built with a stubbed access-check
 * lambda and, where needed, a starting UiState so no network is needed. The lambda either answers
 * a boolean or throws, and the tests show that a throwing recheck locks an offline-loaded
 * overview. Revalidation posts its work to the main looper, so every assertion after it first
 * calls idle() to drain that looper.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.os.Looper
import com.talvedor.lushu.android.features.routedetail.access.JourneyDayKey
import com.talvedor.lushu.android.features.routedetail.access.RouteAccessState
import com.talvedor.lushu.android.features.routedetail.access.RouteMapAccessPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RouteMapViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val payload = JourneyDayMapPayload(
        listOf(doubleArrayOf(30.0, 120.0), doubleArrayOf(30.2, 120.2)),
        listOf(RoutePoiPoint("1", "塔", 30.1, 120.1, "01")),
    )

    /**
     * Runs everything queued on the Robolectric main looper, making revalidation results visible
     * synchronously.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun overviewLocksWithoutAccessAndWhenTheOfflineRecheckFails() {
        val model = RouteOverviewMapViewModel(app, { true })
        val locked = RouteMapAccessPolicy.forOverview(RouteAccessState.guestPreview)
        // A locking policy yields Locked carrying that policy's message.
        model.load(1, "9", locked, networkAvailable = true)
        assertEquals(RouteOverviewMapViewModel.UiState.Locked(locked.lockedMessage), model.uiState.value)
        // Even with journey access, a null second argument ends in Failed.
        model.load(1, null, RouteMapAccessPolicy.forOverview(RouteAccessState.journeyAccess()), networkAvailable = true)
        assertTrue(model.uiState.value is RouteOverviewMapViewModel.UiState.Failed)

        // Starts already Loaded from an offline package, with an access check that always throws.
        val offline = RouteOverviewMapViewModel(app, { error("io") }, RouteOverviewMapViewModel.UiState.Loaded(payload, fromOfflinePackage = true))
        offline.revalidateOfflineOnResume(1)
        idle()
        // The failed recheck locks the map and also resets the refreshing flag.
        assertTrue(offline.uiState.value is RouteOverviewMapViewModel.UiState.Locked)
        assertFalse(offline.offlineAccessRefreshing.value)
        // The access check answers false, but this map was not loaded from an offline package, so
        // revalidation leaves it Loaded.
        val online = RouteOverviewMapViewModel(app, { false }, RouteOverviewMapViewModel.UiState.Loaded(payload))
        online.revalidateOfflineOnResume(1)
        idle()
        assertTrue(online.uiState.value is RouteOverviewMapViewModel.UiState.Loaded)
    }

    @Test
    fun dayMapLocksALockedDayAndBuildsOfflineNavigationWithinItsLimits() {
        val model = JourneyDayMapViewModel(app, { true }, JourneyDayMapViewModel.UiState.Loaded(payload))
        // Fifteen offline picks exceed this mode's cap of 14, and the limit message is published
        // as the action.
        model.prepareNavigation("7", "3", (1..15).map { "$it" }, offline = true)
        assertEquals("自选点最多选择 14 个", model.navigationAction.value.message)
        // Clears the published action so the next assertion does not read the stale limit message.
        model.consumeNavigationAction()
        // A journey id that is not numeric produces the incomplete-info message instead of points.
        model.prepareNavigation("x", "3", emptyList())
        assertEquals("这条线路的导航信息不完整，请返回线路页刷新后再试", model.navigationAction.value.message)
        // A valid pick resolves against the POI in the preset payload, giving start plus "1 塔".
        model.prepareNavigation("7", "3", listOf("1"), offline = true)
        val action = model.navigationAction.value
        assertTrue(action.offline)
        assertEquals(listOf("线路起点", "1 塔"), action.points!!.map { it.name })

        // Day 2 is not unlocked by the server and the viewer is a guest, so loading must lock
        // without fetching.
        val policy = RouteMapAccessPolicy.forDay(JourneyDayKey(2, "3", 1, serverUnlocked = false), RouteAccessState.guestPreview)
        model.load(1, "7", "12", "3", 1, policy, networkAvailable = true)
        assertEquals(JourneyDayMapViewModel.UiState.Locked(policy.lockedMessage), model.uiState.value)
        // This combination yields the unlock label with the login flag false. When signed out, the
        // copy switches to the login label with the flag true.
        assertEquals(JourneyDayNavigationActionCopy("解锁后可导航", false), journeyDayNavigationActionCopy(false, true, false, true))
        assertEquals(JourneyDayNavigationActionCopy("登录后可导航", true), journeyDayNavigationActionCopy(true, true, false, true, isSignedIn = false))
        // With no network the label is the shared offline hint.
        assertEquals(MAP_NAVIGATION_OFFLINE_HINT, journeyDayNavigationActionCopy(true, false, false, true, networkAvailable = false).label)
        // Offline with no POI count loaded, navigation cannot be prepared.
        assertFalse(journeyConnectivityPolicy(networkAvailable = false, loadedPoiCount = null).canPrepareNavigation)
    }
}
