/*
 * Tests the elevation chart helpers: joining and bridging segments, testing distances against
 * bridged gaps, placing day marks, and choosing the day map card.
 */
package com.talvedor.lushu.android.features.routedetail.elevation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ElevationRulesTest {
    private fun point(km: Double, m: Double) = RouteElevationPoint(km, m, 30.0, 100.0, breakBefore = false)

    @Test
    fun smallGapsJoinAndLargeOnesAreBridged() {
        // The 0.5 km gap from 10 to 10.5 joins the first two runs into three points. The empty run
        // is skipped, and the gap to 30 km becomes a single bridge.
        val bridged = bridgeElevationSegments(
            listOf(listOf(point(0.0, 100.0), point(10.0, 120.0)), listOf(point(10.5, 140.0)), emptyList(), listOf(point(30.0, 500.0))),
            totalDistanceKm = 30.0,
        )
        assertEquals(2, bridged.solidRuns.size)
        assertEquals(3, bridged.solidRuns.first().size)
        assertEquals(ElevationBridge(point(10.5, 140.0), point(30.0, 500.0)), bridged.bridges.single())
        // 20 km lies inside the bridge. 30 km, where the bridge ends, does not.
        assertTrue(isDistanceInElevationGap(20.0, bridged.bridges))
        assertFalse(isDistanceInElevationGap(30.0, bridged.bridges))
    }

    @Test
    fun dayMarksDropLabelsThatCrowdAndTheCardFollowsTheState() {
        // At 10 px per km, the mark at 11 km sits 10 px from the one at 10 km. That is under the
        // 60 px gap, so its label is blanked.
        val marks = elevationDayMarks(listOf(10.0, 11.0, 50.0), totalDistanceKm = 100.0, left = 0f, right = 1000f, minLabelGap = 60f)
        assertEquals(listOf("D2", "", "D4"), marks.map { it.label })
        val selection = RouteElevationSelection(3, 12, 1)
        assertTrue(dayMapElevationPresentation(RouteElevationUiState.Failed(selection, "x")).card == DayMapElevationCard.Failed(selection))
        // Content that is still Processing gives the Degrade card.
        assertEquals(DayMapElevationCard.Degrade, dayMapElevationPresentation(RouteElevationUiState.Content(selection, RouteElevationProfile.Processing())).card)
    }
}
