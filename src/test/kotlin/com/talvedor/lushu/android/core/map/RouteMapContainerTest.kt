/*
 * Exercises RouteMapContainer under Robolectric, hosted by a Compose rule in a ComponentActivity.
 * Without privacy consent, the container falls back to its fallback slot. Tests that need the real
 * map accept consent, and for fitting also add an API key to the package meta-data, before
 * setContent. They then find the MapView in the activity's view tree and read its AMap projection
 * and markers. Each state change is followed by waitForIdle before the map is inspected.
 */
package com.talvedor.lushu.android.core.map

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.talvedor.lushu.android.core.config.PrivacyConsentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RouteMapContainerTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Points are [lat, lng] pairs spanning 30.0–31.0 latitude and 103.0–104.0 longitude, so a
     * fitted view must cover both ends.
     */
    private val route = listOf(doubleArrayOf(30.0, 103.0), doubleArrayOf(30.5, 103.6), doubleArrayOf(31.0, 104.0))
    // Three POIs a few metres apart crowd one spot at any zoom that shows the whole route.
    private val pois = (0..2).map { MapAnnotation("poi$it", 30.5 + it * 1e-5, 103.6, id = "p$it", poiType = "01") }

    /**
     * Searches depth first: it returns the view itself when it is a MapView, otherwise the first
     * MapView found among a ViewGroup's children in child order, or null when none exists below.
     */
    private fun mapView(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { mapView(group.getChildAt(it)) } }

    @Test
    fun withoutPrivacyConsentTheFallbackShowsWhy() {
        // No consent is accepted in this test, so the text expected from
        // AMapBootstrap.unavailableReason() is MapUnavailableCopy.NOT_CONSENTED.
        compose.setContent { RouteMapContainer(polyline = route, fallback = { Text(AMapBootstrap.unavailableReason()) }) }
        compose.onNodeWithText(MapUnavailableCopy.NOT_CONSENTED).assertExists()
    }

    @Test
    fun fitsTheRouteInsideTheSafeAreaAndClustersCrowdedPois() {
        val context = compose.activity
        PrivacyConsentStore.accept(context)
        // The key goes into the shadow package's application meta-data under
        // "com.amap.api.v2.apikey" before the container first composes.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putString("com.amap.api.v2.apikey", "test-key") }
        // Set from onViewportChange; after waitForIdle it holds the latest bounds the container
        // reported.
        var viewport: MapViewportBounds? = null
        compose.setContent {
            RouteMapContainer(
                polyline = route,
                annotations = pois,
                safeAreaInsets = MapSafeAreaInsets(top = 100.dp, bottom = 200.dp),
                onViewportChange = { viewport = it },
            )
        }
        // Lets composition and the camera fit settle before the projection is read.
        compose.waitForIdle()
        val map = mapView(context.window.decorView)!!.map
        // Insets are given in dp but screen locations are pixels, so each bound is scaled by
        // density; at density 2, every route point must sit between y = 200 and height − 400.
        val density = context.resources.displayMetrics.density
        val height = mapView(context.window.decorView)!!.height
        route.forEach { point ->
            val screen = map.projection.toScreenLocation(LatLng(point[0], point[1]))
            assertTrue("${point.toList()} at ${screen.y}", screen.y >= 100 * density && screen.y <= height - 200 * density)
        }
        // Each marker carries its RenderableMapMarker as its object. Exactly one cluster holding
        // all three crowded POIs is expected.
        val clusters = map.markers.mapNotNull { it.getObject() as? RenderableMapMarker.Cluster }
        assertEquals(listOf(3), clusters.map { it.annotations.size })
        // The reported viewport must include the route's whole latitude span, 30.0 to 31.0.
        assertTrue(viewport!!.minLat <= 30.0 && viewport!!.maxLat >= 31.0)
    }

    @Test
    fun poisBehindRegionBubblesShowOnlyOnceZoomedPastTheBubbles() {
        PrivacyConsentStore.accept(compose.activity)
        // The POI is flagged to hide while region bubbles are shown.
        val poi = MapAnnotation("poi", 30.5, 103.6, id = "p", poiType = "01", hideBehindRegionBubbles = true)
        val bubble = MapRegionBubble("四川", 1, 30.0, 103.0)
        // With autoFit off, the camera stays where the test moves it instead of being refitted.
        compose.setContent { RouteMapContainer(annotations = listOf(poi), regionBubbles = listOf(bubble), autoFit = false) }
        compose.waitForIdle()
        val map = mapView(compose.activity.window.decorView)!!.map
        // Looks for a Single marker whose annotation equals poi; a cluster containing it would not
        // count.
        fun shown() = map.markers.any { (it.getObject() as? RenderableMapMarker.Single)?.annotation == poi }
        // One level below MAX_ZOOM the bubble still covers the POI. Camera moves run on the UI
        // thread, and waitForIdle lets the markers rebuild before shown() reads them.
        compose.runOnUiThread { map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(30.5, 103.6), MapRegionBubble.MAX_ZOOM - 1)) }
        compose.waitForIdle()
        assertEquals(false, shown())
        // One level above MAX_ZOOM the bubbles give way and the POI marker must appear.
        compose.runOnUiThread { map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(30.5, 103.6), MapRegionBubble.MAX_ZOOM + 1)) }
        compose.waitForIdle()
        assertEquals(true, shown())
    }
}
