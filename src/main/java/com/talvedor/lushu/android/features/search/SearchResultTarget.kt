/*
 * Describes where a tapped search result leads: a landing type plus whichever optional id applies.
 */
package com.talvedor.lushu.android.features.search

data class SearchResultTarget(
    val landingType: String,
    val routeId: Int?,
    val journeyId: Int?,
    val poiId: String?,
    val destinationId: String?,
)
