/*
 * Composes the settings and profile screens inside PtlsTheme and drives them through visible text
 * and test tags. Each test checks either that a destructive action runs only after its confirm
 * button, or that entries needing an account send a signed-out user to the login callback. Block
 * state lives in UgcBlockStore behind the activity context, so the tests read the store count
 * directly before and after confirming.
 */
package com.talvedor.lushu.android.features.profile

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talvedor.lushu.android.features.moderation.UgcBlockStore
import com.talvedor.lushu.android.features.moderation.UgcKind
import com.talvedor.lushu.android.ui.theme.PtlsTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Only the login flag and the sign-out callback vary. Every other callback does nothing.
     */
    private fun show(isLoggedIn: Boolean, onSignOut: () -> Unit = {}) = compose.setContent {
        PtlsTheme { SettingsScreen(isLoggedIn, {}, {}, {}, {}, {}, onSignOut, {}, {}, {}) }
    }

    /**
     * Scrolls before clicking, so entries below the visible area can still be tapped.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun restoringBlockedContentClearsTheStoreOnlyAfterConfirm() {
        val context = compose.activity
        UgcBlockStore.hide(context, UgcKind.entries.first(), "a")
        show(isLoggedIn = false)
        tap("已屏蔽的内容")
        // Opening the entry alone leaves the one hidden item in the store.
        assertEquals(1, UgcBlockStore.count(context))
        compose.onNodeWithTag("restore_blocked_confirm").performClick()
        assertEquals(0, UgcBlockStore.count(context))
        // After the restore, the row showing one item is gone. The sign-out entry is not shown
        // while signed out.
        compose.onNodeWithText("1 条").assertDoesNotExist()
        compose.onNodeWithText("退出登录").assertDoesNotExist()
    }

    @Test
    fun signOutIsHandedOnOnlyAfterConfirm() {
        var signedOut = 0
        show(isLoggedIn = true, onSignOut = { signedOut++ })
        tap("退出登录")
        assertEquals(0, signedOut)
        compose.onNodeWithTag("sign_out_confirm").performClick()
        assertEquals(1, signedOut)
        // The confirm dialog closes after it hands on the sign-out.
        compose.onNodeWithTag("sign_out_confirm").assertDoesNotExist()
    }

    @Test
    fun profileEntriesThatNeedAnAccountSendTheSignedOutUserToLogin() {
        val taps = mutableListOf<String>()
        compose.setContent {
            PtlsTheme {
                ProfileContent(
                    loggedIn = false, state = ProfileSummaryState(), onUserClick = { taps += "login" },
                    onRouteClick = { taps += "routes" }, onRoadNoticeClick = { taps += "road" },
                )
            }
        }
        tap("我的线路")
        tap("路况须知")
        // The routes entry needs an account, so it reports login. Road notices open without one.
        assertEquals(listOf("login", "road"), taps)
    }
}
