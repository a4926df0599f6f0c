/*
 * Outcome of creating a blank plan: plan id, replay flag, day count and optional quota.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanBlankCreateResult(
    val planId: Long,
    val replayed: Boolean,
    val dayCount: Int,
    val quota: TripPlanQuota?,
)
