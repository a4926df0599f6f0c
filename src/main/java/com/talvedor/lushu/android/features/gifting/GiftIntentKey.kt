/*
 * Pairs an account token with a route id, and toString prints neither value.
 */
package com.talvedor.lushu.android.features.gifting

data class GiftIntentKey(
    val accountToken: String,
    val routeId: Int,
) {
    override fun toString(): String = "GiftIntentKey(redacted)"
}
