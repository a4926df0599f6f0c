/*
 * Optional distance in kilometres and duration in minutes, with an onlyFacts flag.
 */
package com.talvedor.lushu.android.features.routedetail

data class JourneyDescriptionFacts(
    val distanceKm: Double?,
    val durationMinutes: Double?,
    val onlyFacts: Boolean
)
