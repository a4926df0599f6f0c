/*
 * Carries a gift-creation outcome and derives two flags from its status, claim token and
 * alreadyCreated.
 */
package com.talvedor.lushu.android.features.gifting

data class GiftCreateResult(
    val giftId: String,
    val requestId: String,
    val status: GiftStatus,
    val category: GiftCategory?,
    val routeId: Int,
    val routeTitle: String,
    val claimToken: String?,
    val claimExpiresAt: String,
    val entitlementMonths: Int?,
    val alreadyCreated: Boolean,
) {
    /**
     * A null or blank token blocks sharing even when Pending.
     */
    val isShareable: Boolean
        get() = status == GiftStatus.Pending && !claimToken.isNullOrBlank()

    val isClaimedReplay: Boolean
        get() = alreadyCreated && status == GiftStatus.Claimed
}
