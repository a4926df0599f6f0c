/*
 * Carries two ids with display price texts; the member price text may be null.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanUnlockOffer(
    val guideId: Int,
    val payRouteId: Int,
    val priceText: String,
    val memberPriceText: String?,
)
