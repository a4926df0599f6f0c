package com.talvedor.lushu.android

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talvedor.lushu.backend.Plans
import org.junit.Assert.assertEquals
import org.junit.Test

/** The v4 trip editor reached through the app: a new trip from the plan list, its editor from the plan's detail. */
class Trip40EntryTest : AppScreens() {
    private fun openEditor() {
        waitForTag("trip_plan_detail_menu")
        compose.onNodeWithTag("trip_plan_detail_menu").performClick()
        compose.onNodeWithTag("trip_plan_open_editor").performClick()
        waitForTag("trip40_editor")
    }

    private fun back() = activity { it.onBackPressedDispatcher.onBackPressed() }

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
