/*
 * Holds a quota notice text and whether to offer the membership action.
 */
package com.talvedor.lushu.android.features.tripplans

internal data class TripPlanBlankQuotaNoticeCopy(
    val description: String,
    val showMembershipAction: Boolean,
)
