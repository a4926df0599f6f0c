/*
 * Bundles separate result pages for routes, POIs and destinations with one overall total.
 */
package com.talvedor.lushu.android.features.search

data class GroupedSearchResults(
    val routes: SearchResultPage<SearchRouteItem>,
    val pois: SearchResultPage<SearchSuggestionItem>,
    val destinations: SearchResultPage<SearchSuggestionItem>,
    val totalAll: Int,
)
