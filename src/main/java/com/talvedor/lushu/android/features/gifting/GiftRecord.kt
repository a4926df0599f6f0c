/*
 * Holds one gift's fields as received, plus a derived flag: a gift can be revoked only while its
 * status is Pending.
 */
package com.talvedor.lushu.android.features.gifting

data class GiftRecord(
    val giftId: String,
    val requestId: String,
    val giftYear: Int?,
    val status: GiftStatus,
    val category: GiftCategory?,
    val routeId: Int?,
    val routeTitle: String,
    val claimExpiresAt: String,
    val claimedAt: String,
    val revokedAt: String,
    val entitlementExpiresAt: String,
) {
    val canRevoke: Boolean get() = status == GiftStatus.Pending
}
