/*
 * Pairs the day map elevation card with optional summary and peak row texts; peak defaults to
 * null.
 */
package com.talvedor.lushu.android.features.routedetail.elevation

data class DayMapElevationPresentation(
    val summaryRowText: String?,
    val card: DayMapElevationCard,
    val peakRowText: String? = null,
)
