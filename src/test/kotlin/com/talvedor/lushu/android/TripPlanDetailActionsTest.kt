package com.talvedor.lushu.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.shadows.ShadowToast
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.config.PrivacyConsentStore
import com.talvedor.lushu.backend.BackendServer
import com.talvedor.lushu.backend.Guides
import com.talvedor.lushu.backend.Plan
import com.talvedor.lushu.backend.Plans
import com.talvedor.lushu.backend.State
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A signed-in user's trip plan through MainActivity: what the plan form keeps and the detail's edit actions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class TripPlanDetailActionsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val phone = "13800138222"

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

    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performClick()

    private fun signIn() {
        waitFor("川西环线：成都到稻城亚丁")
        runCatching { compose.waitUntil(3_000) { compose.onAllNodesWithText("暂不开启").fetchSemanticsNodes().isNotEmpty() } }
            .onSuccess { click("暂不开启") }
        click("我的")
        compose.onNodeWithTag("profile_user_card").performClick()
        compose.onNodeWithTag("login-phone").performTextInput(phone)
        click("获取验证码")
        compose.waitUntil(10_000) { State.codes[phone] != null }
        compose.onNodeWithTag("login-code").performTextInput(State.codes.getValue(phone).first)
        compose.onNodeWithTag("auth_agreement_consent").performClick()
        click("登录")
        waitFor("138****8222")
        click("首页")
    }

    /** A plan of the free route 102 made for the user on the backend, opened from 行程规划's list. */
    private fun openPlan(): Plan {
        signIn()
        val user = State.users.getValue(phone)
        val route = Guides.route(102)
        val plan = Plans.create(user, null, "ROUTE", route, Plans.routeDays(user, route), null, null, null)
        click("行程规划")
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("trip_plan_card_${plan.id}")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("trip_plan_card_${plan.id}").performClick()
        waitFor("规划这一天")
        return plan
    }

    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    private fun toast(text: String) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == text }

    @Test fun aStopIsDeletedFromItsMenuAfterConfirming() {
        val plan = openPlan()
        val stop = plan.days[0].stops[0]
        compose.onAllNodesWithContentDescription("Stop actions")[0].performClick()
        click("删除停留点")
        waitFor("将从这一天删除")
        click("删除")
        toast("停靠点已删除")
        assertEquals(null, plan.days[0].stops.firstOrNull { it.id == stop.id })
        compose.onAllNodesWithText(stop.title).assertCountEquals(0)
    }

    @Test fun aChecklistItemIsAddedAndAnEmptyOneRefused() {
        val plan = openPlan()
        click("清单")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("新的清单项"))
        click("添加")
        toast("请输入清单内容")
        type("新的清单项", "登山杖")
        click("添加")
        toast("清单项已添加")
        waitFor("自定义 · 登山杖")
        assertEquals("登山杖", plan.checklist.last().title)
    }
}
