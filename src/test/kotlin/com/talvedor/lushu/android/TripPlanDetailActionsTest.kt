/*
 * Drives MainActivity through the shared AppScreens helpers as one signed-in user and checks each
 * edit twice: on screen, and in the backend's Plan object, which the waits expect the app's saves
 * to update. Most tests start from openPlan, which creates a plan of route 102 on the backend and
 * opens it from 行程规划. One test instead builds a plan from route 101's page. Dialogs with text
 * fields or a pager need frames() after they open or their text changes. pickNextMonths15th and
 * toast wrap the date picker and the toast checks.
 */
package com.talvedor.lushu.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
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
import com.talvedor.lushu.backend.BackendServer
import com.talvedor.lushu.backend.Guides
import com.talvedor.lushu.backend.Plan
import com.talvedor.lushu.backend.Plans
import com.talvedor.lushu.backend.State
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Duration
import java.time.LocalDate

/** A signed-in user's trip plan through MainActivity: what the plan form keeps and the detail's edit actions. */
class TripPlanDetailActionsTest : AppScreens() {
    /**
     * Every test signs in with this one number, so the plan lookups below all concern the same
     * user.
     */
    private val phone = "13800138222"

    /**
     * Clicks the first of all nodes showing the text, so a label that appears on more than one
     * node still resolves instead of failing a single-node lookup.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performClick()

    /** A plan of the free route 102 made for the user on the backend, opened from 行程规划's list. */
    private fun openPlan(): Plan {
        signIn(phone)
        click("首页")
        // getValue throws when the phone has no user, so signIn has to run before this line.
        val user = State.users.getValue(phone)
        val route = Guides.route(102)
        // The plan is made on the backend before 行程规划 opens, so the list loaded there already
        // holds its card.
        val plan = Plans.create(user, null, "ROUTE", route, Plans.routeDays(user, route), null, null, null)
        click("行程规划")
        // onAllNodes is polled because onNodeWithTag would fail at once while the card is still
        // absent.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("trip_plan_card_${plan.id}")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("trip_plan_card_${plan.id}").performClick()
        waitFor("规划这一天")
        return plan
    }

    /**
     * Matching both the label and the SetText action picks the field itself, not a caption with
     * the same text; SetText replaces the field's whole content rather than appending to it.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    /**
     * Robolectric lays out a dialog window holding text fields or a pager, when it opens or its text
     * changes, only as frames pass on its clock; Compose's idling, which does not move that clock,
     * asks it for layout again and again (AppNotIdleException). The dialogs themselves settle.
     */
    private fun frames() {
        // With autoAdvance off, the Compose clock moves only by the explicit frames below: 60
        // frames, each with 16 ms of looper time, about one second.
        compose.mainClock.autoAdvance = false
        repeat(60) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        compose.mainClock.autoAdvance = true
    }

    /** Opens the date field's picker and picks the 15th of next month. */
    private fun pickNextMonths15th(field: String) {
        click(field)
        frames()
        compose.onNodeWithContentDescription("Change to next month").performClick()
        frames()
        // The spaces and the comma around 15 keep it from matching 1, 5, 25 or a year;
        // hasClickAction keeps only the selectable day cell.
        compose.onNode(hasText(" 15, ", substring = true) and hasClickAction()).performClick()
        click("确定")
        frames()
    }

    /**
     * The main looper is idled on each poll so a posted toast gets shown; only the latest toast
     * counts, so an earlier one that was replaced does not satisfy the wait.
     */
    private fun toast(text: String) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == text }

    @Test fun aStopIsDeletedFromItsMenuAfterConfirming() {
        val plan = openPlan()
        // The stop is captured before deletion so its id and title can be checked afterwards.
        val stop = plan.days[0].stops[0]
        compose.onAllNodesWithContentDescription("Stop actions")[0].performClick()
        click("删除停留点")
        waitFor("将从这一天删除")
        click("删除")
        toast("停靠点已删除")
        // The deletion must reach the backend: day 0 no longer holds a stop with that id.
        assertEquals(null, plan.days[0].stops.firstOrNull { it.id == stop.id })
        compose.onAllNodesWithText(stop.title).assertCountEquals(0)
    }

    @Test fun theMapTabOpensTheOverviewAndBackReturnsToTheItinerary() {
        val plan = openPlan()
        click("地图")
        waitFor("共 ${plan.days.size} 天")
        activity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("规划这一天")
    }

    @Test fun theHeaderMenusItemsOpenWhatTheyName() {
        openPlan()
        compose.onNodeWithTag("trip_plan_detail_menu").performClick()
        // 全部重算 only opens a confirmation, and it is cancelled, so no route is recalculated; the
        // menu is then opened again for the next item.
        click("全部重算")
        waitFor("重新计算全部路线？")
        click("取消")
        compose.onNodeWithTag("trip_plan_detail_menu").performClick()
        click("编辑基本信息")
        frames()
        waitFor("编辑计划")
    }

    @Test fun aPlanMadeFromARouteKeepsItsPeopleCarsAndRemark() {
        signIn(phone)
        BackendServer.grantMembership(phone)
        click("首页")
        waitForTag("home_featured_101")
        compose.onNodeWithTag("home_featured_101").performClick()
        waitForTag("route_detail")
        compose.onNodeWithTag("route_detail").performScrollToNode(hasTestTag("route_trip_plan"))
        compose.onNodeWithTag("route_trip_plan").performClick()
        waitFor("定出行信息")
        pickNextMonths15th("出发日期")
        // The first + is taken as the people stepper and the second as the cars stepper; if each
        // adds one, the expected 3 and 2 mean they start at 2 and 1.
        compose.onAllNodesWithText("+")[0].performClick()
        compose.onAllNodesWithText("+")[1].performClick()
        type("备注 · 选填", "带上氧气瓶")
        click("生成计划")
        waitFor("规划这一天")
        // The plan just generated is the last one the backend holds.
        val plan = Plans.all.last()
        assertEquals(listOf(3, 2, "带上氧气瓶"), listOf(plan.peopleCount, plan.carCount, plan.remark))
    }

    @Test fun aPlansBasicInfoAndADayAreEditedAndSaved() {
        val plan = openPlan()
        click("编辑")
        frames()
        waitFor("编辑当天安排")
        type("当天标题", "新都桥看日落")
        frames()
        click("保存")
        // Waits on the backend, not the screen, so the day's save has been stored before the
        // basic-info edit starts.
        compose.waitUntil(10_000) { plan.days[0].title == "新都桥看日落" }
        waitFor("资料")
        click("资料")
        click("编辑基本信息")
        frames()
        waitFor("编辑计划")
        type("计划名称", "川西五日")
        frames()
        type("人数", "3")
        frames()
        type("备注", "带上氧气瓶")
        frames()
        // Picked last: after the nested picker closes, Robolectric lays the dialog out again only once.
        pickNextMonths15th("开始时间")
        click("保存")
        compose.waitUntil(10_000) { plan.name == "川西五日" }
        // The date is compared as LocalDate's ISO text: for example, today plus one month with the
        // day set to 15 gives a value such as 2020-02-15.
        assertEquals(listOf(3, "带上氧气瓶", LocalDate.now().plusMonths(1).withDayOfMonth(15).toString()), listOf(plan.peopleCount, plan.remark, plan.startDate))
        waitFor("川西五日")
    }

    @Test fun aChecklistItemIsAddedAndAnEmptyOneRefused() {
        val plan = openPlan()
        click("清单")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("新的清单项"))
        // An empty field is added first, and the test expects a refusal toast.
        click("添加")
        toast("请输入清单内容")
        type("新的清单项", "登山杖")
        click("添加")
        toast("清单项已添加")
        waitFor("自定义 · 登山杖")
        // The new item is appended at the end of the plan's checklist.
        assertEquals("登山杖", plan.checklist.last().title)
    }
}
