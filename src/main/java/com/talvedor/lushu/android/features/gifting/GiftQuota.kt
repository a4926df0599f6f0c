/*
 * Holds one year's gift allowance for each category, with total, used and remaining counts all
 * stored as given.
 */
package com.talvedor.lushu.android.features.gifting

data class GiftQuota(
    val year: Int,
    val lifetimeMemberNo: String,
    val premiumTotal: Int,
    val premiumUsed: Int,
    val premiumRemaining: Int,
    val nearbyTotal: Int,
    val nearbyUsed: Int,
    val nearbyRemaining: Int,
) {
    /**
     * Sums the stored remaining fields without checking them against total minus used.
     */
    val totalRemaining: Int get() = premiumRemaining + nearbyRemaining
    fun remaining(category: GiftCategory): Int = when (category) {
        GiftCategory.Premium -> premiumRemaining
        GiftCategory.Nearby -> nearbyRemaining
    }
}
