/*
 * Renders PaymentSuccessSheet for a route unlock that has no title and no route count. It checks
 * that the subtitle tag is absent once the unlocked headline appears.
 */
package com.talvedor.lushu.android.features.payment

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentSuccessSheetTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun aRouteUnlockWithoutTitleOrRouteCountClaimsNoOtherFreeRoutes() {
        compose.setContent { PaymentSuccessSheet(PaymentSuccessTarget.RouteUnlock(37), {}, {}, {}, {}, {}, {}, routeId = 37) }
        // Waits up to ten seconds for the headline, so the subtitle check runs against a composed
        // tree and not an empty one.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("线路已解锁").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("payment_success_subtitle").assertDoesNotExist()
    }
}
