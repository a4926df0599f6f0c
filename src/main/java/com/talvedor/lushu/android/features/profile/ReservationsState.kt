/*
 * Immutable snapshot of the reservation list screen: loaded items, paging position, in-flight
 * flags and one-shot error or info text.
 */
package com.talvedor.lushu.android.features.profile

data class ReservationsState(
    val items: List<ReservationItem> = emptyList(),
    val kind: ReservationKind = ReservationKind.Activity,
    val loading: Boolean = false,
    val cancellingId: String? = null,
    val currentPage: Int = 0,
    val totalPages: Int = 1,
    val failedPage: Int? = null,
    val error: String? = null,
    val message: String? = null,
    val isOffline: Boolean = false,
) {
    /**
     * True while more pages remain; with the defaults 0 < 1, so a fresh state can load page 1.
     */
    val canLoadMore: Boolean get() = currentPage < totalPages
}
