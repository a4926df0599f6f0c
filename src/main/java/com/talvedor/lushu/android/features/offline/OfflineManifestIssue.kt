/*
 * Four manifest outcome constants; three share names with the OfflineVersionCheck values used in
 * the view model.
 */
package com.talvedor.lushu.android.features.offline

enum class OfflineManifestIssue {
    NO_ENTITLEMENT,
    LOGIN_EXPIRED,
    UNAVAILABLE,
    EMPTY,
}
