/*
 * Holds the route, title, name and day a POI is opened from.
 */
package com.talvedor.lushu.android.features.search

data class PoiEntryContext(
    val routeId: Int,
    val routeTitle: String,
    val name: String,
    val dayIndex: Int,
)
