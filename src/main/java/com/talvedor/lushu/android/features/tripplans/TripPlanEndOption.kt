/*
 * Enumerates the four choices for where a trip plan ends.
 */
package com.talvedor.lushu.android.features.tripplans

enum class TripPlanEndOption {
    RouteEnd,
    ReturnOrigin,
    HomeCity,
    Custom,
}
