package com.talvedor.lushu.android

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.config.PrivacyConsentStore
import com.talvedor.lushu.backend.BackendServer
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

/** The v4 trip editor reached through the app: a new trip from the plan list, its editor from the plan's detail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class Trip40EntryTest {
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

    private fun waitForTag(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn(phone: String) {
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
    }

    private fun openEditor() {
        waitForTag("trip_plan_detail_menu")
        compose.onNodeWithTag("trip_plan_detail_menu").performClick()
        compose.onNodeWithTag("trip_plan_open_editor").performClick()
        waitForTag("trip40_editor")
    }

    private fun back() {
        scenario?.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test fun aNewTripIsCreatedGivenADestinationSavedAndReopened() {
        signIn("13800138220")
        compose.onAllNodesWithText("首页")[0].performClick()
        compose.onNodeWithText("行程规划").performClick()
        waitForTag("trip_plan_list_new_trip")
        compose.onNodeWithTag("trip_plan_list_new_trip").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("trip40_new_blank") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("trip40_new_blank").performClick()
        // The blank trip is in the account at once; its detail opens, and from there its editor.
        compose.waitUntil(10_000) { Plans.all.size == 1 }
        val plan = Plans.all.single()
        openEditor()
        compose.onNodeWithTag("trip40_day_0").performClick()
        compose.onNodeWithTag("trip40_find_place").performClick()
        compose.onNodeWithTag("trip40_search_query").performTextInput("日月山")
        waitForTag("trip40_item_official-20012")
        compose.onNodeWithTag("trip40_item_official-20012").performClick()
        compose.onNodeWithTag("trip40_add_confirm").performClick()
        compose.waitUntil(10_000) { plan.days.single().stops.any { it.title == "日月山" } }
        assertEquals(listOf("日月山"), plan.days.single().stops.map { it.title })

        // Back to the list and in again: the saved trip opens with its destination.
        back(); back()
        waitForTag("trip_plan_card_${plan.id}")
        // The list's draft banner read the account's draft store without fault.
        compose.onAllNodesWithText("本机草稿暂时无法读取").assertCountEquals(0)
        compose.onNodeWithTag("trip_plan_card_${plan.id}").performClick()
        openEditor()
        compose.onNodeWithTag("trip40_day_0").performClick()
        waitFor("日月山")
    }
}
