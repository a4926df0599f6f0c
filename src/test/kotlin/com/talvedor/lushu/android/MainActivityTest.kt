/*
 * Checks MainActivity as a fresh start sees it: the consent screen, sign-in and its empty-code
 * message, sign-out, cancelling an unpaid order, the four tabs, and the entries on the home tab.
 * Every test calls start() itself, because launchAtStart is off here. A test then combines the
 * AppScreens helpers signIn, home, tab, waitFor and waitForTag with Compose clicks and scrolls.
 * One test creates its order through WeChatPayRepository, outside the UI, before looking for it in
 * the orders page.
 */
package com.talvedor.lushu.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.talvedor.lushu.android.features.payment.WeChatPayRepository
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** The app as it starts: MainActivity against the backend stand-in, in-process. */
class MainActivityTest : AppScreens() {
    /**
     * Switched off so that each test launches through start(), and the consent test can do so with
     * consented = false.
     */
    override val launchAtStart = false

    @Test fun firstStartShowsConsentThenTheHomeTabWithTheBackendsRoutes() {
        start(consented = false)
        compose.onNodeWithText("使用前了解").assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("我已了解"))
        compose.onNodeWithText("我已了解").performClick()
        home()
    }

    @Test fun signingInWithTheSentCodeShowsTheAccountOnTheProfileTab() {
        start()
        signIn("13800138000")
    }

    @Test fun anEmptyCodeShowsTheAppsMessageAndStaysOnLogin() {
        start()
        // The code supplier returns null, so the code is submitted empty and the app's own check
        // answers, leaving the login page open.
        submitSignIn("13800138001") { null }
        waitFor("请输入 6 位验证码")
        compose.onNodeWithText("手机号登录").assertExists()
    }

    @Test fun signingOutReturnsToTheSignedOutProfile() {
        start()
        signIn("13800138002")
        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        compose.onNodeWithTag("sign_out_confirm").performClick()
        waitFor("登录 / 注册")
    }

    @Test fun anUnpaidOrderListsAsPendingInTheOrdersPageAndIsCancelled() {
        start()
        signIn("13800138003")
        // Creates a membership order straight through the repository, blocking until it returns;
        // getOrThrow fails the test if it could not be created.
        runBlocking { WeChatPayRepository(ApplicationProvider.getApplicationContext()).createMembershipOrder().getOrThrow() }
        compose.onNodeWithText("全部订单").performScrollTo().performClick()
        waitFor("永久会员")
        // The filter tab and the order's status both read 待支付.
        compose.onAllNodesWithText("待支付").assertCountEquals(2)
        compose.onAllNodesWithText("待支付")[0].performClick()
        waitFor("取消订单")
        compose.onNodeWithText("取消订单").performClick()
        waitFor("订单已取消")
        // Once the order is cancelled, the 待支付 filter is empty, and the 已取消 filter lists the order
        // again.
        waitFor("没有找到符合条件的订单")
        compose.onNodeWithText("已取消").performClick()
        waitFor("永久会员")
    }

    @Test fun eachOfTheFourTabsOpens() {
        start()
        home()
        tab("活动"); waitFor("川西金秋自驾团")
        // The benefits tab is checked by the tag of its catalog title, not by text.
        tab("福利"); compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("benefit_catalog_title")).fetchSemanticsNodes().isNotEmpty() }
        tab("我的"); waitFor("登录 / 注册")
        tab("首页"); waitFor("川西环线：成都到稻城亚丁")
    }

    @Test fun aRouteOnTheHomeTabOpensItsDetailAndItsFirstDay() {
        start()
        home()
        waitForTag("home_featured_101")
        compose.onNodeWithTag("home_featured_101").performClick()
        waitForTag("route_detail")
        // Matches any node whose test tag starts with route_day_, so the first day row can be
        // reached without knowing its number.
        val day = SemanticsMatcher("a day row") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("route_day_") == true }
        compose.onNodeWithTag("route_detail").performScrollToNode(day)
        compose.onAllNodes(day)[0].performClick()
        waitForTag("journey_day_detail")
    }

    @Test fun homeEntriesOpenSearchMembershipAndTripPlans() {
        start()
        home()
        compose.onNodeWithTag("home_search").performClick()
        waitForTag("search_page")
        // Back through the dispatcher returns to the home tab before the next entry is tried.
        activity { it.onBackPressedDispatcher.onBackPressed() }
        waitForTag("home_membership")
        compose.onNodeWithTag("home_membership").performClick()
        waitForTag("membership_price")
        activity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("行程规划").performClick()
        // Still signed out, the trip plans entry shows its prompt to sign in.
        waitFor("登录后可以查看和新建出行计划")
    }
}
