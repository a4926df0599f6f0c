/*
 * Immutable snapshot of a gift before claiming; only category may be null.
 */
package com.talvedor.lushu.android.features.gifting

data class GiftClaimPreview(
    val giftId: String,
    val status: GiftStatus,
    val senderMemberNo: String,
    val category: GiftCategory?,
    val routeId: Int,
    val routeTitle: String,
    val claimExpiresAt: String,
    val claimable: Boolean
)
