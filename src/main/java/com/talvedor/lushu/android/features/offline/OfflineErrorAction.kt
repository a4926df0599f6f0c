/*
 * Enumerates the possible follow-ups after an offline operation fails.
 */
package com.talvedor.lushu.android.features.offline

enum class OfflineErrorAction {
    RefetchManifest,
    RetryLater,
    StopBadRequest,
    StopNoEntitlement,
    StopLoginExpired
}
