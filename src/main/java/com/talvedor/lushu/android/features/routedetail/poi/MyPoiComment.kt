/*
 * Holds one of the user's own place comments, deriving a display label and a preview flag from its
 * status.
 */
package com.talvedor.lushu.android.features.routedetail.poi

data class MyPoiComment(
    val id: String,
    val title: String,
    val content: String,
    val status: String,
    val images: List<String>,
) {
    val statusLabel: String
        get() = when (status) {
            "PENDING_REVIEW" -> "待审核"
            "APPROVED" -> "已通过"
            "REJECTED" -> "未通过"
            "CANCELLED" -> "已取消"
            else -> "状态待确认"
        }

    /**
     * False for CANCELLED and for any unrecognized status, including an empty one.
     */
    val canPreview: Boolean
        get() = status in setOf("PENDING_REVIEW", "APPROVED", "REJECTED")
}
