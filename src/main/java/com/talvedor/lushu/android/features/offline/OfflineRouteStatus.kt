/*
 * Four states an offline route can be in, each named by download progress.
 */
package com.talvedor.lushu.android.features.offline

enum class OfflineRouteStatus {
    UP_TO_DATE,
    HAS_UPDATE,
    DOWNLOADING,
    PARTIAL,
}
