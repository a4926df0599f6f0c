/*
 * Taps the purchase and membership buttons of V5UnlockSheet and records the order in which the
 * callbacks run.
 */
package com.talvedor.lushu.android.features.routedetail

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class V5UnlockSheetTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun purchaseKeepsTheOfferWhileMembershipClosesIt() {
        val calls = mutableListOf<String>()
        rule.setContent {
            V5UnlockSheet("¥39", null, { calls += "purchase" }, { calls += "membership" }, { calls += "recheck" }, { calls += "dismiss" })
        }
        rule.onNodeWithText("单买这条").performClick()
        rule.onNodeWithText("会员").performClick()
        // Buying one route leaves the sheet open. Choosing membership dismisses the sheet before
        // its own callback runs.
        assertEquals(listOf("purchase", "dismiss", "membership"), calls)
    }
}
