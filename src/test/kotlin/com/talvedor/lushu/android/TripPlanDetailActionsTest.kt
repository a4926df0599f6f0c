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
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.talvedor.lushu.backend.Guides
import com.talvedor.lushu.backend.Plan
import com.talvedor.lushu.backend.Plans
import com.talvedor.lushu.backend.State
import org.junit.Assert.assertEquals
import org.junit.Test

/** A signed-in user's trip plan through MainActivity: what the plan form keeps and the detail's edit actions. */
class TripPlanDetailActionsTest : AppScreens() {
    private val phone = "13800138222"

    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performClick()

    /** A plan of the free route 102 made for the user on the backend, opened from 行程规划's list. */
    private fun openPlan(): Plan {
        signIn(phone)
        click("首页")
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
