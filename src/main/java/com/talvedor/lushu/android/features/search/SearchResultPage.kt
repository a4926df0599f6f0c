/*
 * Carries one page of search results, with total count and paging position.
 */
package com.talvedor.lushu.android.features.search

data class SearchResultPage<T>(
    val items: List<T>,
    val total: Int,
    val page: Int,
    val totalPages: Int,
)
