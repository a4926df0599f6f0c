/*
 * Holds the annual gift screen as one immutable value: quota, category, loaded routes and records,
 * current selections, the create result and its pending navigation, and loading, busy, error and
 * message fields.
 */
package com.talvedor.lushu.android.features.gifting

data class AnnualGiftUiState(
    val isLoading: Boolean = false,
    val quota: GiftQuota? = null,
    val category: GiftCategory = GiftCategory.Premium,
    val routes: List<GiftEligibleRoute> = emptyList(),
    val records: List<GiftRecord> = emptyList(),
    val selectedRoute: GiftEligibleRoute? = null,
    val selectedRecord: GiftRecord? = null,
    val createResult: GiftCreateResult? = null,
    val createResultNavigationPending: Boolean = false,
    val isLoadingRoutes: Boolean = false,
    val isLoadingRecords: Boolean = false,
    val busyKey: String? = null,
    val error: String? = null,
    val message: String? = null
) {
    /**
     * A null quota or zero remaining blocks starting a gift.
     */
    val canStartGift: Boolean get() = quota != null && quota.totalRemaining > 0
}
