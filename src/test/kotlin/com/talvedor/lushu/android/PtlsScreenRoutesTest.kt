/*
 * Hosts the graph from ptlsScreenRoutes in a plain ComponentActivity, outside MainActivity, to
 * check that pages open what they name and that signed-out users are sent to login. Before each
 * test, AndroidKeyStoreStandIn is installed, BackendServer is started on the port of
 * AppConfig.API_BASE_URL, any cached token is cleared and privacy consent is accepted. Content is
 * then set with a NavHost whose login route renders only a marker text. Tests navigate with open()
 * and then assert on texts or tags.
 */
package com.talvedor.lushu.android

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.config.PrivacyConsentStore
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.offline.OfflineDownloadedRouteEntry
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.backend.BackendServer
import com.talvedor.lushu.keystore.AndroidKeyStoreStandIn
import java.net.URI
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PtlsScreenRoutesTest {
    /**
     * The plain activity provides the context for the token and consent stores as well as the host
     * for setContent.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var nav: NavHostController

    @Before
    fun showRoutes() {
        AndroidKeyStoreStandIn.install()
        // AppConfig reads ptls.backend once for every test in the sandbox; the stand-in starts where it points.
        BackendServer.start(URI(AppConfig.API_BASE_URL).port)
        // A token cached by an earlier test in this sandbox would sign this one in.
        TokenStore.shared(compose.activity).let { t -> t.readToken()?.let(t::clearIfCurrent) }
        PrivacyConsentStore.accept(compose.activity)
        compose.setContent {
            // Assigned during the first composition, so open() works only after setContent in
            // showRoutes has run.
            nav = rememberNavController()
            val auth: AuthViewModel = viewModel()
            val authState = auth.uiState.collectAsState()
            val payment: WeChatPayViewModel = viewModel()
            // Starts null; the routes receive it as shared state.
            val expired = remember { mutableStateOf<OfflineDownloadedRouteEntry.ExpiredWithoutGuide?>(null) }
            NavHost(nav, "main") {
                // An empty start destination, so nothing shows until a test navigates.
                composable("main") {}
                // Any redirect to login lands here, and the tests detect it by this one text.
                composable("login") { Text("登录页") }
                ptlsScreenRoutes(nav, auth, authState, payment, expired)
            }
        }
    }

    /**
     * Navigation runs on the UI thread through the rule.
     */
    private fun open(route: String) = compose.runOnUiThread { nav.navigate(route) }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signedOutUserIsSentToLoginFromAccountPagesAndRoadComments() {
        open("accountDelete")
        // Asserted right after navigating, with no wait, since the account page is expected to
        // have moved on to login at once.
        compose.onNodeWithText("登录页").assertExists()
        open("roadConditions")
        waitFor("折多山垭口夜间结冰")
        compose.onNodeWithText("折多山垭口夜间结冰").performClick()
        waitFor("今早过的，阳面已化。")
        // While signed out, the road-condition detail offers 登录后评论, which leads to the same login
        // page.
        compose.onNodeWithText("登录后评论").performClick()
        compose.onNodeWithText("登录页").assertExists()
    }

    @Test
    fun settingsAndHelpOpenThePagesTheyName() {
        open("settings")
        compose.onNodeWithText("关于平头路书").performScrollTo().performClick()
        compose.onNodeWithTag("about_page").assertExists()
        open("help")
        // Scrolls the single scrollable node until an item described as 查看详情 exists, then opens
        // the first one.
        compose.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("查看详情"))
        compose.onAllNodesWithContentDescription("查看详情")[0].performClick()
        compose.onNodeWithTag("help_detail_page").assertExists()
    }
}
