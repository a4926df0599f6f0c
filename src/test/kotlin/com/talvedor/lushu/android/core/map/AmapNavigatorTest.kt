/*
 * Checks waypoint thinning and stop ordering. Ten points under the offline limit keep p0, p5 and
 * p9; forty points online thin to 16; a limit of 1 keeps only the start.
 */
package com.talvedor.lushu.android.core.map

import org.junit.Assert.assertEquals
import org.junit.Test

class AmapNavigatorTest {
    private fun points(n: Int) = (0 until n).map { AmapNavigator.NavPoint("p$it", 30.0 + it, 104.0) }

    @Test
    fun waypointsThinEvenlyKeepingBothEndsAndFewerOffline() {
        assertEquals(listOf("p0", "p5", "p9"), AmapNavigator.thinWaypoints(points(10), AmapNavigator.waypointLimit(offline = true)).map { it.name })
        assertEquals(16, AmapNavigator.thinWaypoints(points(40), AmapNavigator.waypointLimit(offline = false)).size)
        assertEquals(listOf("p0"), AmapNavigator.thinWaypoints(points(4), 1).map { it.name })
    }

    @Test
    fun stopsSortAlongTheRouteByTheirNearestVertex() {
        val route = listOf(doubleArrayOf(0.0, 0.0), doubleArrayOf(1.0, 0.0), doubleArrayOf(2.0, 0.0))
        val stops = listOf("far" to 1.9, "near" to 0.1, "mid" to 1.1, "mid2" to 0.9)
        // The stops' nearest vertices are 2, 0, 1 and 1; mid and mid2 tie on vertex 1 and keep
        // their input order.
        assertEquals(listOf("near", "mid", "mid2", "far"), AmapNavigator.sortAlongPolyline(stops, route, { it.second }, { 0.0 }).map { it.first })
    }
}
