/*
 * Pairs a title with its description text for a day-switch guide.
 */
package com.talvedor.lushu.android.features.routedetail.maps

data class JourneyDaySwitchGuideCopy(
    val title: String,
    val description: String,
)
