/*
 * Paging state for search results; the total may be null.
 */
package com.talvedor.lushu.android.features.search

data class SearchPageInfo(
    val total: Int?,
    val currentPage: Int,
    val totalPages: Int,
)
