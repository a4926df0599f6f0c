/*
 * States of checking a downloaded route against its latest version.
 */
package com.talvedor.lushu.android.features.offline

enum class OfflineVersionCheck {
    UNCHECKED,
    CHECKING,
    CURRENT,
    UPDATE_AVAILABLE,
    UNAVAILABLE,
    NO_ENTITLEMENT,
    LOGIN_EXPIRED,
    ACCOUNT_MISMATCH,
}
