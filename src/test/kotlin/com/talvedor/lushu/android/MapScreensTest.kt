/*
 * Checks the map screens as MainActivity shows them, by reading the state of the MapView in the
 * activity's view tree. onMap finds that MapView by walking the view tree and runs a block on it
 * on the main thread. tap uses the map's projection to turn a marker's position into a touch on
 * its icon. screenshot draws the window into a PNG, which the native graphics mode makes real
 * pixels. The overview test signs in as a member and checks that a route marker selects its route.
 * The day-map test starts signed out and checks that every drawn point falls inside one latitude
 * and longitude box.
 */
package com.talvedor.lushu.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.amap.api.maps.MapView
import com.amap.api.maps.model.Marker
import com.talvedor.lushu.android.core.map.MapAnnotation
import com.talvedor.lushu.android.core.map.RenderableMapMarker
import com.talvedor.lushu.backend.BackendServer
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The map screens as the app opens them, drawn through the AMap stand-in (stubs/amap). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapScreensTest : AppScreens() {
    private fun signInAsMember(phone: String) {
        signIn(phone)
        // Membership is granted on the backend after sign-in, and the first node reading 首页 is
        // then clicked to go back home.
        BackendServer.grantMembership(phone)
        compose.onAllNodesWithText("首页")[0].performClick()
    }

    /**
     * Depth-first search that returns the view itself if it is a MapView, or else the first
     * MapView among its children, in child order.
     */
    private fun mapView(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { mapView(group.getChildAt(it)) } }

    private fun <T> onMap(block: (MapView) -> T): T {
        var result: T? = null
        // onMap throws if no MapView is found or if the block returns null, because of the two !!
        // operators; its callers wrap it in runCatching for that reason.
        scenario!!.onActivity { result = block(mapView(it.window.decorView)!!) }
        return result!!
    }

    /** A finger tap on the map view where [marker] sits. */
    private fun tap(marker: Marker) {
        onMap { view ->
            val point = view.map.projection.toScreenLocation(marker.position)
            val icon = marker.icon!!
            // The projection gives the screen point of the marker's anchor, and the offsets move
            // the touch to the icon's centre. For example, a 40 by 60 icon anchored at (0.5, 1.0)
            // is tapped 0 px across and 30 px above that point.
            val x = point.x + icon.width * (0.5f - marker.anchorU)
            val y = point.y + icon.height * (0.5f - marker.anchorV)
            val time = SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
                val event = MotionEvent.obtain(time, time + 50, action, x, y, 0)
                view.dispatchTouchEvent(event)
                event.recycle()
            }
        }
        // Lets Compose settle whatever the tap changed before the next check.
        compose.waitForIdle()
    }

    private fun screenshot(name: String) = scenario!!.onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Written to target/<name>.png at full PNG quality; the view must already be laid out,
        // since its width and height size the bitmap.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The member's overview map asks the backend for the routes in its viewport, draws them, and a route marker selects the route's card. */
    @Test fun theOverviewMapDrawsTheRoutesOfItsViewportAndARouteMarkerLeadsToTheRoute() {
        signInAsMember("13800138100")
        compose.onNodeWithText("全景地图").performClick()
        fun routeMarker() = runCatching {
            // Returns null, not an error, while the map or the marker of route 101 is not there
            // yet, so the wait below just polls again.
            onMap { view -> view.map.markers.firstOrNull { (it.getObject() as? RenderableMapMarker.Single)?.annotation?.id == "route:101" } }
        }.getOrNull()
        compose.waitUntil(15_000) { routeMarker() != null }
        val routes = onMap { view -> view.map.markers.count { (it.getObject() as? RenderableMapMarker.Single)?.annotation?.kind == MapAnnotation.Kind.ROUTE } }
        // Every ROUTE-kind marker drawn should come with at least one polyline, so the polyline
        // count must not fall below the count of route markers.
        assertTrue(onMap { it.map.polylines.size } >= routes)
        tap(routeMarker()!!)
        waitFor("已选中")
        screenshot("overview-map")
        compose.onNodeWithTag("overview_route_open_101").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("route_detail")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A new user's first-day map of route 104 (Xinjiang, whose longitudes are below 90) draws its path, 起 and 终 where its POIs are. */
    @Test fun route104sDayMapDrawsItsPathInXinjiang() {
        // This test calls no start(), unlike the tests that switch launchAtStart off, and begins
        // signed out on the home tab.
        home()
        compose.onNodeWithTag("home_page").performScrollToNode(hasTestTag("home_recommend_Route-104"))
        compose.onNodeWithTag("home_recommend_Route-104").performClick()
        waitForTag("route_detail")
        compose.onNodeWithTag("route_detail").performScrollToNode(hasTestTag("route_day_1"))
        compose.onNodeWithTag("route_day_1").performClick()
        waitForTag("journey_open_map")
        compose.onNodeWithTag("journey_open_map").performClick()
        // Waits until the day map has drawn at least one polyline; a missing MapView counts as
        // false.
        compose.waitUntil(15_000) { runCatching { onMap { it.map.polylines.isNotEmpty() } }.getOrDefault(false) }
        val points = onMap { view -> view.map.polylines.flatMap { it.points } + view.map.markers.map { it.position } }
        // Every polyline point and marker position must lie between latitudes 34 and 49 and
        // longitudes 73 and 96, so a point at longitude 104 fails the test, which then prints all
        // the points.
        assertTrue(points.toString(), points.all { it.latitude in 34.0..49.0 && it.longitude in 73.0..96.0 })
    }
}
