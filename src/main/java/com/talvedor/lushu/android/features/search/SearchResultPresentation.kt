/*
 * Turns a route's free flag and price into the price label shown on search result cards.
 */
package com.talvedor.lushu.android.features.search

object SearchResultPresentation {
    fun priceText(isFree: Boolean?, price: Double?): String {
        if (isFree == true) {
            return "免费"
        }
        if (price == null || price <= 0) {
            return ""
        }
        // Whole prices drop the decimal part, so 12.0 shows as ¥12 while 12.5 stays ¥12.5.
        return if (price % 1.0 == 0.0) {
            "¥${price.toInt()}"
        } else {
            "¥$price"
        }
    }
}
