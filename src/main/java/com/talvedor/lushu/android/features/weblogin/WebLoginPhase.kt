/*
 * The stages a web login screen passes through, from scanning to final outcomes.
 */
package com.talvedor.lushu.android.features.weblogin

enum class WebLoginPhase {
    SCAN,
    LOADING,
    CONFIRM,
    SUBMITTING,
    UNKNOWN,
    APPROVED,
    REJECTED,
    EXCHANGED,
    CANCELLED,
    EXPIRED,
    ERROR,
    ACCOUNT_CHANGED,
}
