/*
 * Checks the overview map's viewport refresh, request normalization, national cache, and camera
 * and route geometry rules. box builds MapViewportBounds in min/max lat, min/max lng order with a
 * default scale of 5. Each assertion is a direct call on a policy object or a value.
 */
package com.talvedor.lushu.android.features.home.map

import com.talvedor.lushu.android.core.map.MapViewportBounds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OverviewMapRulesTest {
    private fun box(minLat: Double, maxLat: Double, minLng: Double, maxLng: Double, scale: Int = 5) =
        MapViewportBounds(minLat, maxLat, minLng, maxLng, scale)

    @Test
    fun viewportRefreshesOnZoomOrAnEighthOfASpanOfDrift() {
        val loaded = box(30.0, 31.0, 110.0, 111.0)
        // With nothing loaded yet, no refresh is asked for.
        assertFalse(OverviewViewportPolicy.needsRefresh(null, loaded))
        // The span is 1.0, so the threshold is 0.125. A 0.1 drift stays, a 0.2 drift refreshes,
        // and a scale change alone also refreshes.
        assertFalse(OverviewViewportPolicy.needsRefresh(loaded, box(30.1, 31.1, 110.0, 111.0)))
        assertTrue(OverviewViewportPolicy.needsRefresh(loaded, box(30.2, 31.2, 110.0, 111.0)))
        assertTrue(OverviewViewportPolicy.needsRefresh(loaded, box(30.0, 31.0, 110.0, 111.0, scale = 6)))
        // Latitude −5 is raised to 0 and longitude 60 to 70, with the other bounds kept.
        assertEquals(box(0.0, 40.0, 70.0, 100.0), OverviewViewportPolicy.normalizedForRequest(box(-5.0, 40.0, 60.0, 100.0)))
        // The reversed longitude pair 100/90 becomes 70..140, while latitude is untouched.
        assertEquals(box(10.0, 20.0, 70.0, 140.0), OverviewViewportPolicy.normalizedForRequest(box(10.0, 20.0, 100.0, 90.0)))
    }

    @Test
    fun nationalCacheKeepsOnlyFreshNonEmptyLowZoomResults() {
        val saved = 1_000L
        // An age of exactly MAX_AGE_MS is still usable; one more millisecond, or a save time in
        // the future, is not.
        assertTrue(HomeOverviewMapCachePolicy.isUsable(1, saved, saved + HomeOverviewMapCachePolicy.MAX_AGE_MS))
        assertFalse(HomeOverviewMapCachePolicy.isUsable(1, saved, saved + HomeOverviewMapCachePolicy.MAX_AGE_MS + 1))
        assertFalse(HomeOverviewMapCachePolicy.isUsable(1, saved, saved - 1))
        // Scale 5 is not persisted, and neither is scale 4 with zero routes.
        assertFalse(HomeOverviewMapCachePolicy.shouldPersist(scale = 5, routeCount = 3))
        assertFalse(HomeOverviewMapCachePolicy.shouldPersist(scale = 4, routeCount = 0))
        // This phone value yields no account key.
        assertNull(HomeOverviewMapCachePolicy.accountKeyFromPhone("2380000000"))
    }

    @Test
    fun regionBoundsComeFromTheRegionOrItsRoutes() {
        val regions = listOf(OverviewRegion("川西", 3, 28.0, 99.0, 33.0, 104.0))
        // Bounds come from the matching region's sw/ne fields; an unknown region name gives null.
        assertEquals(OverviewGeoBounds(28.0, 99.0, 33.0, 104.0), OverviewCameraPolicy.regionBounds(regions, "川西"))
        assertNull(OverviewCameraPolicy.regionBounds(regions, "新疆"))
        // With travelType 1 the route draws no main segments, yet its anchor still comes from its
        // own latitude.
        val route = OverviewRouteItem(1, "t", 30.0, 100.0, listOf(doubleArrayOf(30.0, 100.0), doubleArrayOf(31.0, 101.0)), travelType = 1)
        assertTrue(route.drawableMainSegments.isEmpty())
        assertEquals(30.0, route.anchor!![0], 0.0)
    }
}
