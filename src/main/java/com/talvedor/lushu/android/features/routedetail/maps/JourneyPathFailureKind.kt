/*
 * Four categories for classifying why a journey path failed.
 */
package com.talvedor.lushu.android.features.routedetail.maps

/** 游玩路程路径失败归类。 */
enum class JourneyPathFailureKind {
    ParamsInvalid,
    NoTrack,
    SourceUnavailable,
    Other,
}
