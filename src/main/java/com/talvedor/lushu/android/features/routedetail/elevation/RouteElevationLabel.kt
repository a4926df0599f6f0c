package com.talvedor.lushu.android.features.routedetail.elevation

/**
 * A named place on the profile (kind such as peak, pass, start, end or stop). dayDistanceKm is the
 * distance within its day, null when not supplied.
 */
data class RouteElevationLabel(
    val name: String,
    val kind: String,
    val distanceKm: Double,
    val elevationM: Double,
    val dayDistanceKm: Double? = null,
)

/** One cell of the elevation card: the rounded figure and its label. */
data class ElevationCardMetric(val value: String, val label: String)
