/*
 * Holds one immutable snapshot of the search screen: the keyword and its season and region
 * filters, input aids such as history, hot words and suggestions, region discovery, paged results
 * and recommendations, with a loading flag and a nullable error message for each area.
 */
package com.talvedor.lushu.android.features.search

/**
 * Defaults describe the state before any search: empty lists, null errors and count, and page 1 of
 * 1; copy() can change single fields.
 */
data class SearchUiState(
    val keyword: String = "",
    val selectedSeason: RouteSeason? = null,
    val region: String = "",
    val historyWords: List<String> = emptyList(),
    val hotWords: List<String> = emptyList(),
    val suggestions: List<SearchSuggestionItem> = emptyList(),
    val isLoadingSuggestions: Boolean = false,
    val keywordError: String? = null,
    val regions: List<DiscoveryRegion> = emptyList(),
    val isLoadingRegions: Boolean = false,
    val discoveryError: String? = null,
    val results: List<SearchRouteItem> = emptyList(),
    val groupedResults: GroupedSearchResults? = null,
    val totalCount: Int? = null,
    val currentPage: Int = 1,
    val totalPages: Int = 1,
    val isLoadingMore: Boolean = false,
    val recommendations: List<SearchRouteItem> = emptyList(),
    val isLoadingHotWords: Boolean = false,
    val isSearching: Boolean = false,
    val hasSearched: Boolean = false,
    val searchError: String? = null,
)
