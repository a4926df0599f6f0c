/*
 * Checks that the create form blocks submission on a missing date, a custom end or a lost login,
 * and clamps people count.
 */
package com.talvedor.lushu.android.features.tripplans

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripPlanCreateViewModelTest {
    private var token: String? = "t"
    private val model = TripPlanCreateViewModel(RuntimeEnvironment.getApplication()) { token }

    @Test
    fun submitChecksTheFormAndTheAccountBeforeSending() {
        model.start("川西小环线")
        // No start date yet, so the Date field is flagged.
        model.submit(routeId = 3)
        assertEquals(TripPlanCreateField.Date, model.state.value.errorField)
        model.updateStartDate("2024-05-01")
        assertNull(model.state.value.error)
        model.selectEnd(TripPlanEndOption.Custom)
        model.submit(routeId = 3)
        // A custom end point is refused with a message.
        assertEquals("暂时只能按线路的起点和终点生成计划", model.state.value.error)
        model.selectEnd(TripPlanEndOption.RouteEnd)
        token = null
        // The token is gone, so submit reports an account change and does not stay in the
        // submitting state.
        model.submit(routeId = 3)
        assertEquals(TripPlanCopy.accountChangedReopen("新建计划页"), model.state.value.error)
        assertFalse(model.state.value.isSubmitting)
        model.updatePeopleCount(99)
        // 99 is capped to 30.
        assertEquals(30, model.state.value.peopleCount)
    }
}
