/*
 * Carries a membership offer as one preformatted price string, not a number.
 */
package com.talvedor.lushu.android.features.home

data class HomeMembershipOffer(
    val priceText: String
)
