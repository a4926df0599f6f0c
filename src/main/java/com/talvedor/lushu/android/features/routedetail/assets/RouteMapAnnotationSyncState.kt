/*
 * States the annotation view model reports for local and account saving.
 */
package com.talvedor.lushu.android.features.routedetail.assets

enum class RouteMapAnnotationSyncState {
    IDLE,
    LOCAL_ONLY,
    SAVING,
    SYNCED,
    FAILED,
    TOO_LARGE,
    CONFLICT
}
