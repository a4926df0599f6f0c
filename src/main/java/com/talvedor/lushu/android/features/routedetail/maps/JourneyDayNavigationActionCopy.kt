/*
 * Holds the label text for a navigation action and whether it is enabled.
 */
package com.talvedor.lushu.android.features.routedetail.maps

data class JourneyDayNavigationActionCopy(
    val label: String,
    val enabled: Boolean,
)
