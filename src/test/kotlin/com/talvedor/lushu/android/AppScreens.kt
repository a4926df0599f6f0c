package com.talvedor.lushu.android

import androidx.compose.ui.test.hasTestTag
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
import com.talvedor.lushu.backend.State
import java.net.URI
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity started signed out against the in-process stand-in: the setup and steps its screen tests share. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
abstract class AppScreens {
    @get:Rule val compose = createEmptyComposeRule()
    protected var scenario: ActivityScenario<MainActivity>? = null

    @Before fun backend() {
        RobolectricDevice.online()
        BackendServer.start(URI(AppConfig.API_BASE_URL).port)
        BackendServer.reset()
        val tokens = TokenStore.shared(ApplicationProvider.getApplicationContext())
        tokens.readToken()?.let(tokens::clearIfCurrent)
        if (launchAtStart) start()
    }

    /** Whether each test begins with MainActivity launched; a test with its own setup first calls start() itself. */
    protected open val launchAtStart = true

    protected fun start(consented: Boolean = true) {
        if (consented) PrivacyConsentStore.accept(ApplicationProvider.getApplicationContext())
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun close() { scenario?.close() }

    /** Runs [block] on the started MainActivity and lets the app settle. */
    protected fun <T> activity(block: (MainActivity) -> T): T {
        var result: Any? = null
        scenario!!.onActivity { result = block(it) }
        compose.waitForIdle()
        @Suppress("UNCHECKED_CAST") return result as T
    }

    protected fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun waitForTag(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    protected fun tab(label: String) {
        waitFor(label)
        compose.onAllNodesWithText(label)[0].performClick()
    }

    /** Waits for the home tab and declines the location permission prompt if it shows. */
    protected fun home() {
        waitFor("川西环线：成都到稻城亚丁")
        runCatching { compose.waitUntil(3_000) { compose.onAllNodesWithText("暂不开启", substring = true).fetchSemanticsNodes().isNotEmpty() } }
            .onSuccess { compose.onNodeWithText("暂不开启", substring = true).performClick() }
    }

    /** Signs in from 我的 with the code the stand-in sent. */
    protected fun signIn(phone: String) {
        submitSignIn(phone) { it }
        waitFor(phone.take(3) + "****" + phone.takeLast(4))
    }

    /** Fills in the login page from 我的 with what [code] makes of the code the stand-in sent, and taps 登录. */
    protected fun submitSignIn(phone: String, code: (String) -> String?) {
        home()
        tab("我的")
        compose.onNodeWithTag("profile_user_card").performClick()
        compose.onNodeWithTag("login-phone").performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitUntil(10_000) { State.codes[phone] != null }
        code(State.codes.getValue(phone).first)?.let { compose.onNodeWithTag("login-code").performTextInput(it) }
        compose.onNodeWithTag("auth_agreement_consent").performClick()
        compose.onNodeWithText("登录").performClick()
    }
}
