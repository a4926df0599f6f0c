/*
 * Holds a list of POI ids and a flag telling whether a limit was hit; as a data class it compares
 * by both fields.
 */
package com.talvedor.lushu.android.features.routedetail.maps

data class PoiPickToggle(val ids: List<String>, val hitLimit: Boolean)
