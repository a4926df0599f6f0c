/*
 * Declares a source of places, search results, official routes and quotas. Implementations must
 * supply reverse lookup, search, route listing and lookup, access checks and the quota, while the
 * other members default to pass-throughs or empty results.
 */
package com.talvedor.lushu.android.features.tripplans.v4

interface Trip40Catalog {
    suspend fun reverse(lat: Double, lng: Double): Trip40Stop
    suspend fun search(query: String): Trip40SearchResults
    /**
     * Loads the whole route and flattens its stops across days, keeping day order.
     */
    suspend fun recommendations(route: String): List<Trip40Stop> =
        route(route).days.flatMap { it.stops }

    suspend fun stays(plan: Trip40Plan, day: Int): List<Trip40Stop> = emptyList()
    suspend fun canRead(route: String): Boolean
    suspend fun routes(query: String): List<Trip40OfficialRoute>

    suspend fun routesAfter(query: String, cursor: String): List<Trip40OfficialRoute> = emptyList()
    suspend fun route(id: String): Trip40OfficialRoute
    suspend fun day(day: Trip40Day): Trip40Day = day
    suspend fun guides(day: Trip40Day): List<Trip40Guide> = day.guides
    suspend fun introduction(stop: Trip40Stop): String? = stop.description
    suspend fun resolve(stop: Trip40Stop): Trip40Stop = stop
    suspend fun blankQuota(): Int

    val planBoundContent: Boolean get() = false
}
