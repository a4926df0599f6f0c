/*
 * Carries a plan's day quota: cap, used and remaining days, and whether adding a day is allowed.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanQuota(
    val planType: String,
    val tier: String,
    val quotaApplied: Boolean,
    val maxDays: Int?,
    val usedDays: Int?,
    val remainingDays: Int?,
    val canAddDay: Boolean,
)
