/*
 * Generation number and token taken when a plan list request starts.
 */
package com.talvedor.lushu.android.features.tripplans

internal data class TripPlanListRequest(
    val generation: Long,
    val token: String
)
