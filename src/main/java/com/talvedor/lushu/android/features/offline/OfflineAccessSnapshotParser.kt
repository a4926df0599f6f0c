package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.core.network.NativeRouteDetail

object OfflineAccessSnapshotParser {
    data class VerifiedRoute(
        val guideId: Int,
        val access: OfflineAccessSnapshot,
        val native: NativeRouteDetail
    )

    /**
     * Parses the route JSON and returns its guide id, access snapshot and native section, but only
     * when the native section belongs to [expectedRouteId] and carries a positive guide id.
     */
    fun verifiedRoute(raw: String, expectedRouteId: Int): VerifiedRoute? {
        /**
         * Unparseable JSON or a missing native section yields null.
         */
        val native = OfflineRouteJsonParser.parse(raw)?.native ?: return null
        /**
         * A route id mismatch or a guide id of zero or less rejects the whole payload.
         */
        if (native.routeId != expectedRouteId || native.guideId <= 0) return null
        return VerifiedRoute(
            guideId = native.guideId,
            access = OfflineAccessSnapshot(
                entitled = native.access.entitled,
                accessState = native.access.accessState.name,
                entitlementType = native.access.entitlementType,
                startAt = native.access.startAt,
                endAt = native.access.endAt,
                free = native.free,
                expiry = native.access.expiry
            ),
            native = native
        )
    }
}
