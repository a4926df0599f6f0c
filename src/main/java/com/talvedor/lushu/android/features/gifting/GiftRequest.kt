package com.talvedor.lushu.android.features.gifting

/** Generation and session token captured by [GiftRequestGate.begin]; the token is kept out of [toString]. */
data class GiftRequest(val generation: Long, val token: String) {
    /**
     * Replaces the data-class default toString, which would print the token.
     */
    override fun toString(): String = "GiftRequest(redacted)"
}
