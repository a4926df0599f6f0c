/*
 * Immutable screen state for claiming a gift; every field has a default, so GiftClaimUiState() is
 * the empty starting state.
 */
package com.talvedor.lushu.android.features.gifting

data class GiftClaimUiState(
    val claimToken: String = "",
    val preview: GiftClaimPreview? = null,
    val result: GiftClaimResult? = null,
    val resultNavigationPending: Boolean = false,
    val isPreviewing: Boolean = false,
    val isClaiming: Boolean = false,
    val error: String? = null,
    val alreadyOwned: Boolean = false
)
