/*
 * Subject and body text for sharing a gift.
 */
package com.talvedor.lushu.android.features.gifting

data class GiftSharePayload(
    val subject: String,
    val text: String,
)
