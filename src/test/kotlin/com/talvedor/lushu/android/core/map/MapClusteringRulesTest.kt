package com.talvedor.lushu.android.core.map

import org.junit.Assert.assertEquals
import org.junit.Test

class MapClusteringRulesTest {
    private fun row(vararg xs: Float) = xs.mapIndexed { i, x -> ScreenClusterPoint("p$i", "k$i", x, 0f) }

    @Test
    fun proximityMergesChainsKeepsTheThresholdApartAndSplitsOversizedGroups() {
        // 0-10-45 chain together under 40 px; 85 is exactly 40 px from 45 and stays apart. A chain
        // wider than the extent cap splits around centres 20 px apart.
        val points = row(0f, 10f, 45f, 85f)
        assertEquals(listOf(listOf("p0", "p1", "p2"), listOf("p3")), clusterByScreenProximity(points, 40f))
        assertEquals(
            listOf(listOf("p0", "p1"), listOf("p2"), listOf("p3")),
            clusterByScreenProximity(points, 40f, maxClusterExtentPx = 40f),
        )
    }

    @Test
    fun leaderClusteringJoinsTheFirstLeaderInRangeNotTheNearest() {
        val points = listOf(LeaderClusterPoint("a", 0f, 0f), LeaderClusterPoint("b", 60f, 0f), LeaderClusterPoint("c", 31f, 0f))
        assertEquals(
            listOf(LeaderCluster("a", listOf("a", "c")), LeaderCluster("b", listOf("b"))),
            clusterByLeader(points, 50f),
        )
    }

    @Test
    fun dayBudgetFillsPinsByTypeTierThenChipsFromWhatIsLeft() {
        val candidates = listOf("x" to "05", "a" to "01", "b" to "03", "c" to "1", "d" to "02")
            .map { (id, type) -> PoiBudgetCandidate(id, type) }
        val selection = DayMapPoiBudget.select(candidates, pinBudget = 2, chipBudget = 2)
        // Tier one (01, 02) holds a, c, d: two pins spread over it take a and d.
        assertEquals(setOf("a", "d"), selection.pinIds)
        assertEquals(setOf("c", "b"), selection.chipIds)
    }
}
