/*
 * Load states for a niche item: loading, ready, failed, or no track.
 */
package com.talvedor.lushu.android.features.routedetail.maps

enum class NicheLoadStatus {
    LOADING,
    READY,
    FAILED,
    NO_TRACK,
}
