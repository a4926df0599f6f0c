/*
 * Reasons for denying offline use, covering format, sign-in, account, entitlement and end-date
 * states.
 */
package com.talvedor.lushu.android.features.offline

enum class OfflineDenyReason {
    LEGACY_FORMAT,
    SIGNED_OUT,
    ACCOUNT_UNVERIFIED,
    ACCOUNT_MISMATCH,
    NO_ENTITLEMENT_SNAPSHOT,
    NOT_ENTITLED,
    EXPIRED,
    END_DATE_UNREADABLE,
}
