package com.talvedor.lushu.android

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.talvedor.lushu.backend.BackendServer
import com.talvedor.lushu.backend.Commerce
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A route's page from the home tab: buying it alone, sharing it, its HD map, text guide and offline download. */
class RouteDetailJobsTest : AppScreens() {
    /** Signs in with the code the stand-in sent, optionally as a member, and opens the route of home's [card] (route 101's featured card by default). */
    private fun openRoute(phone: String?, member: Boolean = false, card: String = "home_featured_101") {
        if (phone != null) {
            signIn(phone)
            if (member) BackendServer.grantMembership(phone)
            tab("首页")
        } else home()
        waitForTag("home_featured_101")
        compose.onNodeWithTag("home_page").performScrollToNode(hasTestTag(card))
        compose.onNodeWithTag(card).performClick()
        waitForTag("route_detail")
    }

    private fun openEntry(tag: String) {
        compose.onNodeWithTag("route_detail").performScrollToNode(hasTestTag(tag))
        compose.onNodeWithTag(tag).performClick()
    }

    @Test fun buyingTheRouteAloneCreatesItsOrder() {
        openRoute("13800138191")
        compose.onNodeWithTag("route_dock_action").performClick()
        waitForTag("route_unlock_sheet")
        compose.onNodeWithText("单买这条").performClick()
        waitForTag("purchase_terms_consent")
        compose.onNodeWithTag("purchase_terms_consent").performClick()
        compose.onNodeWithTag("purchase_terms_confirm").performClick()
        compose.waitUntil(10_000) { Commerce.payments.any { it.productType == "03" && it.productId == "101" } }
        waitFor("没有检测到微信")
    }

    @Test fun aShareReachesTheShareServiceWhichFallsBackToTheSystemSheet() {
        openRoute(null)
        compose.onNodeWithTag("route_share").performClick()
        waitForTag("wechat_share_session")
        compose.onNodeWithTag("wechat_share_session").performClick()
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        var started: Intent? = null
        compose.waitUntil(10_000) { started = started ?: app.nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
    }

    @Test fun theHighResolutionMapResolvesItsTilesOverHttps() {
        openRoute("13800138192", member = true)
        openEntry("route_map_entry")
        waitForTag("route_map_tiles")
    }

    @Test fun theTextGuideShowsItsPages() {
        openRoute("13800138193", member = true)
        openEntry("route_text_guide_entry")
        waitForTag("pdf_page_0")
        waitFor("1 / 4")
    }

    /** Downloads the open route's whole offline package and goes on to 离线管理 from the finished card. */
    private fun downloadToOfflineManagement() {
        openEntry("route_offline_entry")
        waitFor("离线下载（")
        compose.onNodeWithText("离线下载（", substring = true).performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("offline_downloaded_card")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("offline_downloaded_card").performClick()
    }

    @Test fun anOfflineDownloadCompletesAndOpensFromOfflineManagement() {
        openRoute("13800138194", member = true)
        downloadToOfflineManagement()
        waitForTag("offline-delete-101")
        compose.onNodeWithText("川西环线：成都到稻城亚丁").performClick()
        waitForTag("route_detail")
    }

    /** A free route's package holds its HD map: 离线管理 offers 高清线路图 (the probe finds the package's tiles) and opens it. */
    @Test fun aDownloadedRoutesHdMapOpensFromOfflineManagement() {
        openRoute("13800138195", card = "home_recommend_Route-102")
        downloadToOfflineManagement()
        waitForTag("offline-hd-map-102")
        compose.onNodeWithTag("offline-hd-map-102").performClick()
        waitForTag("route_map_tiles")
    }

    /** With the network gone, a downloaded free route opens from 离线管理 and reads its days, its first day and its overview map from the package. */
    @Test fun aDownloadedRouteReadsItsDaysAndOverviewOffline() {
        openRoute("13800138196", card = "home_recommend_Route-102")
        downloadToOfflineManagement()
        waitForTag("offline-delete-102")
        RobolectricDevice.offline()
        compose.onNodeWithText("青海湖大环线").performClick()
        waitForTag("route_detail")
        compose.onNodeWithTag("route_detail").performScrollToNode(hasTestTag("route_day_1"))
        compose.onNodeWithTag("route_day_1").assert(hasText("西宁 - 青海湖 - 茶卡", substring = true)).performClick()
        waitForTag("journey_day_detail")
        compose.onNodeWithTag("journey_open_map").performClick()
        waitForTag("offline_journey_map_canvas")
        repeat(2) { activity { it.onBackPressedDispatcher.onBackPressed() } }
        openEntry("route_along_the_way")
        waitFor("沿途游玩 · 青海湖大环线")
        waitForTag("offline_journey_map_canvas")
    }
}
