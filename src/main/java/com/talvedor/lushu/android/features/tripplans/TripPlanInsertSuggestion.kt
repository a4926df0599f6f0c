/*
 * Immutable value pairing the nearest stop with a zero-based insert index and a meters value.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanInsertSuggestion(
    val nearestStopId: String,
    val nearestTitle: String,
    val afterIndex: Int,
    val meters: Double,
) {
    /**
     * One-based form of the index, so afterIndex 0 shows as 1.
     */
    val displayNumber: Int get() = afterIndex + 1
}
