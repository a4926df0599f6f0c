/*
 * Immutable outcome of a gift claim.
 */
package com.talvedor.lushu.android.features.gifting

data class GiftClaimResult(
    val giftId: String,
    val status: GiftStatus,
    val routeId: Int,
    val routeTitle: String,
    val entitlementStartsAt: String,
    val entitlementExpiresAt: String,
    val alreadyClaimed: Boolean
) {
    /**
     * Confirmed needs Claimed status, a positive routeId and a non-blank routeTitle;
     * alreadyClaimed is ignored.
     */
    fun isConfirmed(): Boolean =
        status == GiftStatus.Claimed && routeId > 0 && routeTitle.isNotBlank()
}
