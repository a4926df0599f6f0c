/*
 * Derives one journey day's access flags from the route's access state; detail loading, the
 * day-access flag and map opening all share a single computed canLoad value.
 */
package com.talvedor.lushu.android.features.routedetail.access

data class JourneyDayAccessPolicy(
    val hasFullAccess: Boolean, val isPreviewDay: Boolean, val hasDayAccess: Boolean,
    val canLoadDetail: Boolean, val usesAuthenticatedDetailAPI: Boolean, val canOpenMap: Boolean, val lockedMessage: String
) {
    companion object {
        fun from(day: JourneyDayKey, accessState: RouteAccessState): JourneyDayAccessPolicy {
            val full = accessState.hasAccess
            // Without full access, only a server-unlocked first-day preview of journey type 1 is open
            val preview = !full && day.serverUnlocked == true && day.firstDayFullPreview &&
                JourneyTypePolicy.mapJourneyType(day) == 1
            // Requires serverUnlocked to be exactly true, so null keeps the day locked even with
            // full access.
            val canLoad = day.serverUnlocked == true && (full || preview)
            // isPreviewDay and the authenticated detail API additionally require sign-in.
            return JourneyDayAccessPolicy(full, accessState.isSignedIn && preview, canLoad, canLoad, canLoad && accessState.isSignedIn,
                canLoad, "解锁后可查看完整行程详情。")
        }
    }
}
