/*
 * Stages of the detail hint that RouteTileDetailFeedback moves between.
 */
package com.talvedor.lushu.android.features.routedetail.assets

enum class RouteTileDetailPhase {
    HIDDEN,
    WAITING,
    SLOW,
    SUCCESS,
    FAILED,
}
