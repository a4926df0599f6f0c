/*
 * Renders both map screens under Robolectric without any access and checks that the lock copy
 * appears. The day screen's unlock entry must reach the memberships callback.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteMapScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun lockedDayShowsItsLockAndTheRailOpensTheUnlock() {
        // Counts calls to onNavigateToMemberships so the click can be verified.
        var unlocks = 0
        compose.setContent {
            val app = compose.activity.application
            // Day 2 is listed in lockedDayIndices with isDayUnlocked false, no route-day access
            // and no login, so the screen must show its locked state.
            JourneyDayMapScreen(
                guideId = 1, nativeRouteId = 5, mainJourneyId = "7", journeyId = "12", dateId = "3", dayIndex = 2,
                dayTitle = "第二天", mileageText = "", drivingDurationText = "", journeyType = 1, isUserLoggedIn = false,
                hasAnyRouteDayAccess = false, isDayUnlocked = false, lockedDayIndices = listOf(2, 3), firstDayFullPreview = false,
                totalCount = 3, mapViewModel = JourneyDayMapViewModel(app), metricsViewModel = JourneyDayMetricsViewModel(app),
                onBack = {}, onNavigateToPoiDetail = {}, onNavigateToMemberships = { unlocks++ },
            )
        }
        compose.onNodeWithText("解锁后可查看完整当日地图。").assertExists()
        // A single click must trigger the memberships callback exactly once.
        compose.onNodeWithText("解锁完整线路 ›").performClick()
        assertEquals(1, unlocks)
    }

    @Test
    fun overviewWithoutFullAccessStaysLocked() {
        compose.setContent {
            // With the third argument false, the overview must render its lock text instead of the
            // map.
            RouteOverviewMapScreen(1, "9", false, RouteOverviewMapViewModel(compose.activity.application), {}, {}, "川西")
        }
        compose.onNodeWithText("解锁后可查看完整行程总地图。").assertExists()
    }
}
