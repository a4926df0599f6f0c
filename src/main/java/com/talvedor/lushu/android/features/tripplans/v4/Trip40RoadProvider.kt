/*
 * Contract for computing a road result from stops, with a readiness flag.
 */
package com.talvedor.lushu.android.features.tripplans.v4

interface Trip40RoadProvider {
    val ready: Boolean
    suspend fun calculate(points: List<Trip40Stop>): Trip40RoadResult
}
