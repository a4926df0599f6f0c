/*
 * Holds one POI suggestion for a trip plan, with optional coordinates and a mode that separates
 * official entries from map-search results.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanPoiCandidate(
    val id: String,
    val officialPoiId: String,
    val title: String,
    val poiType: String,
    val address: String,
    val latitude: Double?,
    val longitude: Double?,
    val distanceMeters: Double?,
    val originalDayTitle: String,
    val isAlreadyInPlan: Boolean,
    val mode: TripPlanCandidateMode = TripPlanCandidateMode.Official,
    val amapPoiId: String = "",
    val summary: String = "",
) {
    /**
     * A null or exactly zero latitude or longitude counts as having no coordinate.
     */
    val hasCoordinate: Boolean
        get() = (latitude ?: 0.0) != 0.0 && (longitude ?: 0.0) != 0.0

    val isMapSearch: Boolean
        get() = mode == TripPlanCandidateMode.MapSearch
}
