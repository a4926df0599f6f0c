package com.talvedor.lushu.android.features.routedetail.assets

/** Availability states of a high-resolution map asset. */
enum class RouteMapTileAvailabilityReason {
    AVAILABLE,
    MANIFEST_NOT_FOUND,
    TILES_NOT_READY,
    UNKNOWN,
    ;

    /** Chinese message shown to the user. */
    val userMessage: String
        get() = when (this) {
            // AVAILABLE and UNKNOWN share the same retry-later text; only the two specific states
            // get their own wording.
            AVAILABLE -> "高清线路图暂时打不开，请稍后再试"
            MANIFEST_NOT_FOUND -> "当前线路暂无高清线路图"
            TILES_NOT_READY -> "高清线路图正在准备中，请稍后再试"
            UNKNOWN -> "高清线路图暂时打不开，请稍后再试"
        }
}
