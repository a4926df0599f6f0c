/*
 * Turns a route's access state into flags for loading map paths and points of interest, with one
 * factory for a single journey day and one for the whole-trip overview. The day factory copies its
 * results from JourneyDayAccessPolicy, and the overview factory reads hasAccess directly.
 */
package com.talvedor.lushu.android.features.routedetail.access

data class RouteMapAccessPolicy(
    val hasFullAccess: Boolean,
    val isPreviewDay: Boolean,
    val hasDayAccess: Boolean,
    val canLoadDailyPath: Boolean,
    val usesAuthenticatedPathAPI: Boolean,
    val canLoadOverviewPath: Boolean,
    val canLoadPOI: Boolean,
    val usesAuthenticatedPoiAPI: Boolean,
    val lockedMessage: String,
) {
    companion object {
        /**
         * Daily path loading follows the day policy's map permission, but the authenticated path
         * API is used only when the day is accessible and the user is signed in. Overview paths
         * are never loaded here.
         */
        fun forDay(day: JourneyDayKey, accessState: RouteAccessState): RouteMapAccessPolicy {
            val policy = JourneyDayAccessPolicy.from(day, accessState)
            return RouteMapAccessPolicy(
                hasFullAccess = policy.hasFullAccess,
                isPreviewDay = policy.isPreviewDay,
                hasDayAccess = policy.hasDayAccess,
                canLoadDailyPath = policy.canOpenMap,
                usesAuthenticatedPathAPI = policy.hasDayAccess && accessState.isSignedIn,
                canLoadOverviewPath = false,
                canLoadPOI = policy.hasDayAccess,
                usesAuthenticatedPoiAPI = accessState.isSignedIn,
                lockedMessage = "解锁后可查看完整当日地图。",
            )
        }

        /**
         * Daily paths are turned off here, and the overview path and POIs both follow hasAccess.
         * POI requests are marked authenticated even when the user is not signed in.
         */
        fun forOverview(accessState: RouteAccessState): RouteMapAccessPolicy {
            return RouteMapAccessPolicy(
                hasFullAccess = accessState.hasAccess,
                isPreviewDay = false,
                hasDayAccess = accessState.hasAccess,
                canLoadDailyPath = false,
                usesAuthenticatedPathAPI = false,
                canLoadOverviewPath = accessState.hasAccess,
                canLoadPOI = accessState.hasAccess,
                usesAuthenticatedPoiAPI = true,
                lockedMessage = "解锁后可查看完整行程总地图。",
            )
        }
    }
}
