/*
 * Outcomes of picking a suggestion: nothing, submit a destination keyword, open a POI with
 * optional entry context, or open a route by id.
 */
package com.talvedor.lushu.android.features.search

sealed interface SearchSuggestionAction {
    data object None : SearchSuggestionAction

    data class SubmitDestination(
        val keyword: String,
    ) : SearchSuggestionAction

    data class OpenPoi(
        val poiId: String,
        val entry: PoiEntryContext? = null,
    ) : SearchSuggestionAction

    data class OpenRoute(
        val routeId: Int,
    ) : SearchSuggestionAction
}
