/*
 * A latitude/longitude rectangle given by its minimum and maximum corners.
 */
package com.talvedor.lushu.android.features.home.map

data class OverviewGeoBounds(
    val minLat: Double,
    val minLng: Double,
    val maxLat: Double,
    val maxLng: Double
)
