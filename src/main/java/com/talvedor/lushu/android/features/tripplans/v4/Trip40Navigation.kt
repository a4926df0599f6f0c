/*
 * Turns a day of a plan into a list of stops for the map app, cuts long lists into overlapping
 * chunks and opens one chunk in AmapNavigator. path puts the origin before the route stops.
 * segments cuts the result to a point capacity. launch opens a single section, but first checks
 * its size against the network state at that moment.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import android.content.Context
import com.talvedor.lushu.android.core.map.AmapNavigator
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork

object Trip40Navigation {
    fun path(plan: Trip40Plan, day: Int): List<Trip40Stop> {
        // Throws when the day has more than 18 planned entries. The day must also be a valid index
        // into days.
        require(plan.days[day].planned.size <= 18)
        if (plan.days[day].planned.isEmpty()) return emptyList()
        val stops = buildList {
            // Only the second element of the origin pair is added, and only when Trip40Rules
            // returns an origin.
            Trip40Rules.origin(plan, day)?.second?.let(::add)
            addAll(Trip40Rules.routeStops(plan, day))
        }
        // Any stop with an invalid coordinate or with navigation turned off makes the whole path
        // throw.
        require(stops.all { it.coordinateValid && it.navigationEnabled })
        // Drop consecutive stops that point at the same POI
        val output = mutableListOf<Trip40Stop>()
        // Only neighbours are compared, so A, B, A keeps all three stops.
        stops.forEachIndexed { index, stop -> if (index == 0 || stop.poiId != stops[index - 1].poiId) output += stop }
        return output
    }

    /**
     * Neighbouring chunks share one point, so each leg starts where the last one ended. With 20
     * points and maxPoints 18, the chunks are indices 0..17 and 17..19.
     */
    fun <T> segments(points: List<T>, maxPoints: Int = 18): List<List<T>> {
        require(maxPoints >= 2)
        if (points.isEmpty()) return emptyList()
        val value = mutableListOf<List<T>>()
        var start = 0
        while (start < points.size) {
            val end = minOf(start + maxPoints, points.size)
            value += points.subList(start, end)
            if (end == points.size) break
            // Stepping back one point keeps the overlap. The check maxPoints >= 2 makes sure start
            // still moves forward.
            start = end - 1
        }
        return value
    }

    fun launch(context: Context, points: List<Trip40Stop>, offline: Boolean): Trip40NavigationLaunch {
        // The point limit follows the current network state, not the captured one
        val deviceOffline = !context.hasUsableInternetNetwork()
        // The limit is 5 points offline and 18 online. An 18-point section captured online is
        // refused if the device has since gone offline.
        return if (points.size > (if (deviceOffline) 5 else 18)) {
            Trip40NavigationLaunch(false, "网络已变化，请重新打开导航，保留全部地点")
        } else {
            // One point opens a destination. With more points, the first is the start, the last is
            // the end and the ones between are waypoints.
            val appResult = if (points.size == 1) {
                AmapNavigator.openDestination(context, points.first().navPoint(), deviceOffline)
            } else {
                AmapNavigator.openRoutePlan(
                    context, points.first().navPoint(), points.last().navPoint(),
                    points.drop(1).dropLast(1).map { it.navPoint() }, deviceOffline
                )
            }
            // opened is true for every result except Failed. The hint is passed on in both cases.
            Trip40NavigationLaunch(appResult !is AmapNavigator.Result.Failed, appResult.userHint)
        }
    }

    private fun Trip40Stop.navPoint() =
        AmapNavigator.NavPoint(name, lat, lng, gcj02)

}
