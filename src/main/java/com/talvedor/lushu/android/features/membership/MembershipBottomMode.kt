/*
 * Enumerates five bottom modes: login, use, syncing, sync failure and purchase.
 */
package com.talvedor.lushu.android.features.membership

enum class MembershipBottomMode {
    LOGIN,
    USE,
    SYNCING,
    SYNC_FAILED,
    PURCHASE,
}
