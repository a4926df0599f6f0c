package com.talvedor.lushu.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.amap.api.maps.MapView
import com.amap.api.maps.model.Marker
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.config.PrivacyConsentStore
import com.talvedor.lushu.android.core.map.MapAnnotation
import com.talvedor.lushu.android.core.map.RenderableMapMarker
import com.talvedor.lushu.backend.BackendServer
import com.talvedor.lushu.backend.State
import java.io.File
import java.net.URI
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The map screens as the app opens them, drawn through the AMap stand-in (stubs/amap). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun backend() {
        RobolectricDevice.online()
        BackendServer.start(URI(AppConfig.API_BASE_URL).port)
        BackendServer.reset()
        val tokens = TokenStore.shared(ApplicationProvider.getApplicationContext())
        tokens.readToken()?.let(tokens::clearIfCurrent)
        PrivacyConsentStore.accept(ApplicationProvider.getApplicationContext())
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun close() { scenario?.close() }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun signInAsMember(phone: String) {
        waitFor("川西环线：成都到稻城亚丁")
        runCatching { compose.waitUntil(3_000) { compose.onAllNodesWithText("暂不开启", substring = true).fetchSemanticsNodes().isNotEmpty() } }
            .onSuccess { compose.onNodeWithText("暂不开启", substring = true).performClick() }
        compose.onAllNodesWithText("我的")[0].performClick()
        compose.onNodeWithTag("profile_user_card").performClick()
        compose.onNodeWithTag("login-phone").performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitUntil(10_000) { State.codes[phone] != null }
        compose.onNodeWithTag("login-code").performTextInput(State.codes.getValue(phone).first)
        compose.onNodeWithTag("auth_agreement_consent").performClick()
        compose.onNodeWithText("登录").performClick()
        waitFor(phone.take(3) + "****" + phone.takeLast(4))
        BackendServer.grantMembership(phone)
        compose.onAllNodesWithText("首页")[0].performClick()
    }

    private fun mapView(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { mapView(group.getChildAt(it)) } }

    private fun <T> onMap(block: (MapView) -> T): T {
        var result: T? = null
        scenario!!.onActivity { result = block(mapView(it.window.decorView)!!) }
        return result!!
    }

    /** A finger tap on the map view where [marker] sits. */
    private fun tap(marker: Marker) {
        onMap { view ->
            val point = view.map.projection.toScreenLocation(marker.position)
            val icon = marker.icon!!
            val x = point.x + icon.width * (0.5f - marker.anchorU)
            val y = point.y + icon.height * (0.5f - marker.anchorV)
            val time = SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
                val event = MotionEvent.obtain(time, time + 50, action, x, y, 0)
                view.dispatchTouchEvent(event)
                event.recycle()
            }
        }
        compose.waitForIdle()
    }

    private fun screenshot(name: String) = scenario!!.onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The member's overview map asks the backend for the routes in its viewport, draws them, and a route marker selects the route's card. */
    @Test fun theOverviewMapDrawsTheRoutesOfItsViewportAndARouteMarkerLeadsToTheRoute() {
        signInAsMember("13800138100")
        compose.onNodeWithText("全景地图").performClick()
        fun routeMarker() = runCatching {
            onMap { view -> view.map.markers.firstOrNull { (it.getObject() as? RenderableMapMarker.Single)?.annotation?.id == "route:101" } }
        }.getOrNull()
        compose.waitUntil(15_000) { routeMarker() != null }
        val routes = onMap { view -> view.map.markers.count { (it.getObject() as? RenderableMapMarker.Single)?.annotation?.kind == MapAnnotation.Kind.ROUTE } }
        assertTrue(onMap { it.map.polylines.size } >= routes)
        tap(routeMarker()!!)
        waitFor("已选中")
        screenshot("overview-map")
        compose.onNodeWithTag("overview_route_open_101").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("route_detail")).fetchSemanticsNodes().isNotEmpty() }
    }
}
