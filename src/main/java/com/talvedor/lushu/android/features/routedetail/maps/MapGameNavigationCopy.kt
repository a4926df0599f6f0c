/*
 * Holds a navigation action's label text and whether it is enabled.
 */
package com.talvedor.lushu.android.features.routedetail.maps

data class MapGameNavigationCopy(
    val label: String,
    val enabled: Boolean,
)
