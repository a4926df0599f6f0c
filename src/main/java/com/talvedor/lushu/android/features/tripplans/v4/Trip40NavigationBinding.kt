/*
 * Captures a day's path along with the key it was built from. The path is cut into sections at 5
 * points when offline, or 18 otherwise.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40NavigationBinding(
    val key: Trip40NavigationKey,
    val sections: List<List<Trip40Stop>>,
    val offline: Boolean
) {
    companion object {
        fun capture(plan: Trip40Plan, day: Int, offline: Boolean): Trip40NavigationBinding {
            val path = Trip40Navigation.path(plan, day)
            val appCapacity = if (offline) 5 else 18
            // The key holds the plan, day id, index, capacity and each stop's id, POI, coordinates
            // and flags. A change to any of these makes the new key unequal to the old one.
            val key = Trip40NavigationKey(
                plan = plan.planId ?: plan.localId.orEmpty(),
                day = plan.days[day].id,
                position = day,
                capacity = appCapacity,
                points = path.map { listOf(it.id, it.poiId, it.lng, it.lat, it.gcj02, it.coordinateValid, it.navigationEnabled) }
            )
            val sections = Trip40Navigation.segments(path, appCapacity)
            return Trip40NavigationBinding(key, sections, offline)
        }
    }
}
