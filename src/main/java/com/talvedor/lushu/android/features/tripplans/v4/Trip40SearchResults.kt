/*
 * Holds the combined output of one search: day matches paired with their official route, stop
 * lists, source summaries, routes, optional messages and per-point context strings, with each
 * field defaulting to empty or null.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40SearchResults(
    val days: List<Pair<Trip40OfficialRoute, Trip40Day>> = emptyList(),
    val points: List<Trip40Stop> = emptyList(),
    val places: List<Trip40Stop> = emptyList(),
    val officialMessage: String? = null,
    val summaries: List<Trip40SourceSummary> = emptyList(),
    val routes: List<Trip40OfficialRoute> = emptyList(),
    val placesMessage: String? = null,
    val pointContexts: Map<String, String> = emptyMap()
)
