/*
 * Pairs a day with its niche load status, an optional route, and a POI-failure flag that defaults
 * to false.
 */
package com.talvedor.lushu.android.features.routedetail.maps

data class MapGameNicheItem(
    val day: MapGameDay,
    val status: NicheLoadStatus,
    val route: MapGameNicheRoute? = null,
    val poiFailed: Boolean = false,
) {
    /**
     * The item's id is taken from its day, so it changes whenever the day does.
     */
    val id: String get() = day.id
}
