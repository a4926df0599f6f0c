/*
 * Pairs a detail-hint phase with an optional time to re-evaluate it.
 */
package com.talvedor.lushu.android.features.routedetail.assets

data class RouteTileDetailDecision(
    val phase: RouteTileDetailPhase,
    val nextCheckAtMs: Long? = null,
)
