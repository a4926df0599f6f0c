/*
 * Result of bridgeElevationSegments: merged solid point runs and the gaps kept between them.
 */
package com.talvedor.lushu.android.features.routedetail.elevation

data class BridgedElevationSegments(
    val solidRuns: List<List<RouteElevationPoint>>,
    val bridges: List<ElevationBridge>,
)
