/*
 * Describes a giftable route and formats its fen price as yuan.
 */
package com.talvedor.lushu.android.features.gifting

import java.util.Locale

data class GiftEligibleRoute(
    val routeId: Int,
    val title: String,
    val subtitle: String,
    val category: GiftCategory,
    val priceFen: Int,
    val coverImageUrl: String?,
) {
    /**
     * Negative prices show as ¥0.00, and 1999 fen gives ¥19.99.
     */
    val priceText: String
        get() = "价值 ¥${String.format(Locale.CHINA, "%.2f", priceFen.coerceAtLeast(0) / 100.0)}"
}
