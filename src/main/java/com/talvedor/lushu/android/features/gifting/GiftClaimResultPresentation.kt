/*
 * Display-ready text and flags describing a gift claim outcome.
 */
package com.talvedor.lushu.android.features.gifting

data class GiftClaimResultPresentation(
    val confirmed: Boolean,
    val title: String,
    val detail: String,
    val canOpenRoute: Boolean
)
