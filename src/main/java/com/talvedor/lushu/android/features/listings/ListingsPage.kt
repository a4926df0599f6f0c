/*
 * Holds one parsed page of listing items with its page counters.
 */
package com.talvedor.lushu.android.features.listings

data class ListingsPage(
    val items: List<ListingItem>,
    val currentPage: Int,
    val totalPages: Int,
)
