/*
 * Checks trip plan rules: a session gate tied to the token, date parsing and labels, field-order
 * validation, mapping a detail envelope and mutation snapshot, and how the workbench picks its
 * phase and primary action. Each helper is called directly on literal values or JSON parsed by
 * `json`.
 */
package com.talvedor.lushu.android.features.tripplans

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TripPlanRulesTest {
    private fun json(text: String) = Json.parseToJsonElement(text)

    @Test
    fun sessionGateDropsWorkAfterTheAccountChanges() {
        var token: String? = null
        val gate = TripPlanCreationSessionGate { token }
        // No token and login required by default, so begin yields null.
        assertNull(gate.begin())
        // A guest session records an empty token.
        val guest = gate.begin(requireLogin = false)!!
        assertEquals("", guest.token)
        token = "a"
        // Signing in makes the guest session stale.
        assertFalse(gate.isCurrent(guest))
        val signedIn = gate.begin()!!
        assertTrue(gate.isCurrent(signedIn))
        token = "b"
        // Switching accounts makes the signed-in session stale too.
        assertFalse(gate.isCurrent(signedIn))
    }

    @Test
    fun datesAreIsoTextAndBlankMeansUndecided() {
        assertNotNull(TripPlanDatePolicy.requiredError(""))
        assertNull(TripPlanDatePolicy.requiredError("2024-05-01"))
        // Whitespace counts as undecided, not invalid.
        assertNull(TripPlanDatePolicy.optionalError(" ", "出发日期"))
        // Text that is not ISO is an error whose message starts with the field label.
        assertTrue(TripPlanDatePolicy.optionalError("5月1日", "出发日期")!!.startsWith("出发日期"))
        // An end before the start is an error.
        assertNotNull(TripPlanDatePolicy.rangeError("2024-05-03", "2024-05-01"))
        // A blank end means undecided, so the range is not checked.
        assertNull(TripPlanDatePolicy.rangeError("2024-05-01", ""))
        // The time part is ignored in the display text.
        assertEquals("2024年5月1日", TripPlanDatePolicy.displayText("2024-05-01 08:00"))
        // Day 3 counts from the start date, so two days are added to it.
        assertEquals("5/3 · 第 3 天", tripPlanMoveDayDateLabel("2024-05-01", 3))
        // A start that is not a date gives only the day label.
        assertEquals("第 3 天", tripPlanMoveDayDateLabel("待定", 3))
        // With both fields bad, the name is reported first.
        val nameFirst = TripPlanCreateValidation.firstError(" ", "")!!
        assertEquals(TripPlanCreateField.Name, nameFirst.field)
        assertEquals(TripPlanCreateField.Date, TripPlanCreateValidation.firstError("川西", "")!!.field)
    }

    @Test
    fun detailLiftsEnvelopeDaysIntoThePlanAndSnapshotsNeedARevision() {
        // The "days", "checklist" and revision sit beside "plan" in the envelope, and the mapper
        // lifts them into one plan.
        val plan = TripPlanMapper.detail(
            json(
                """{"plan":{"id":"7","planName":"川西","dayCount":1,"stopCount":1,"generatedDayCount":0,
                "routeStatus":"pending","capabilities":{"dayMutationContractVersion":2}},
                "dayMutationRevision":4,
                "days":[{"dayId":"11","dayIndex":1,"stops":[
                  {"stopId":"b","title":"B","sortOrder":2,"stopStatus":"planned"},
                  {"stopId":"a","title":"A","sortOrder":1,"stopStatus":"backup"}]}],
                "checklist":[{"id":"c1","itemTitle":"身份证","isChecked":"1"}]}""",
            ),
        )!!
        assertEquals(7L, plan.id)
        // Stops are ordered by sortOrder, not by array order.
        assertEquals(listOf("a", "b"), plan.days.single().stops.map { it.id })
        // The string "1" reads as checked.
        assertTrue(plan.checklist.single().checked)
        // Day mutation contract version 2 enables atomic day mutations.
        assertTrue(plan.supportsAtomicDayMutation)
        // A snapshot without a revision is rejected.
        assertNull(TripPlanMapper.mutationSnapshot(plan, json("""{"days":[]}""")))
        val snapshot = TripPlanMapper.mutationSnapshot(
            plan,
            json("""{"revision":5,"days":[{"dayId":"11","stops":[{"stopId":"b","title":"B","stopStatus":"planned"}]},{"dayId":"12"}]}"""),
        )!!
        // Counts come from the snapshot payload: 2 days including the empty one, 1 stop, and
        // revision 5.
        assertEquals(listOf(2, 1, 5), listOf(snapshot.dayCount, snapshot.stopCount, snapshot.dayMutationRevision))
        // Plan id "0" is not accepted as created.
        assertNull(TripPlanMapper.createdPlanId(json("""{"id":"0"}""")))
        // A quota with only maxDays maps to null.
        assertNull(TripPlanMapper.quota(json("""{"maxDays":3}""")))
    }

    @Test
    fun workbenchPhasePriorityPicksTheAction() {
        // Builds a planned stop whose latitude grows by 0.01 per id.
        fun stop(id: Int) = TripPlanPolyline.Stop("$id", "点$id", 30.0 + id / 100.0, 103.0, "planned", true)
        val two = listOf(stop(1), stop(2))
        // Generating takes priority over a route failure and disables the primary action.
        val failedWhileGenerating = TripPlanWorkbenchState.from(false, two, false, true, isGenerating = true, hasRouteFailure = true)
        assertEquals(TripPlanWorkbenchPhase.Generating, failedWhileGenerating.phase)
        assertFalse(failedWhileGenerating.primaryEnabled)
        // Nineteen stops trigger the overflow action.
        val tooMany = TripPlanWorkbenchState.from(false, (1..19).map(::stop), false, true)
        assertEquals(TripPlanWorkbenchPrimaryAction.ResolveOverflow, tooMany.primaryAction)
        // A generated, unchanged plan shows navigation, and 12000 meters becomes "12km".
        val unchanged = TripPlanWorkbenchState.from(true, two, false, false, distanceMeters = 12000.0)
        assertEquals(TripPlanWorkbenchPhase.GeneratedUnchanged, unchanged.phase)
        assertTrue(unchanged.startNavigationVisible)
        assertEquals("12km", unchanged.activeDayChipText)
        // With the third flag set, the user route is not shown.
        assertFalse(TripPlanWorkbenchState.from(true, two, true, true).showsUserRoute)
    }
}
