/*
 * Bundles a calculated route: drive details, polyline coordinates and grouped navigation stops.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40CalculatedRoute(
    val drive: Trip40Drive,
    val polyline: List<DoubleArray>,
    val navigation: List<List<Trip40Stop>>,
)
