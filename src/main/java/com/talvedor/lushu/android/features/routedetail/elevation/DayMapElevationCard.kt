/*
 * Day map elevation card state: a chart of an available profile, a failure keeping its selection,
 * or Degrade.
 */
package com.talvedor.lushu.android.features.routedetail.elevation

sealed interface DayMapElevationCard {
    data class Chart(val profile: RouteElevationProfile.Available) : DayMapElevationCard
    data class Failed(val selection: RouteElevationSelection) : DayMapElevationCard
    data object Degrade : DayMapElevationCard
}
