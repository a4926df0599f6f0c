/*
 * Maps backend status strings to display labels; from uppercases its input before matching, and
 * null or unmatched input gives Unknown.
 */
package com.talvedor.lushu.android.features.gifting

enum class GiftStatus(val backendValue: String, val label: String) {
    Pending("PENDING", "待领取"),
    Claimed("CLAIMED", "已领取"),
    Revoked("REVOKED", "已撤回"),
    Expired("EXPIRED", "已失效"),
    Unknown("UNKNOWN", "状态待确认");

    companion object {
        fun from(raw: String?): GiftStatus =
            entries.firstOrNull { it.backendValue == raw?.uppercase() } ?: Unknown
    }
}
