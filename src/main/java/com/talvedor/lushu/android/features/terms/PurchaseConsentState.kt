/*
 * Request state that a consent dialog shows, with accepted starting unticked.
 */
package com.talvedor.lushu.android.features.terms

data class PurchaseConsentState(
    val requestId: Long,
    val version: String,
    val digitalContent: Boolean,
    val accepted: Boolean = false,
)
