/*
 * Describes a listed road report whose status code drives its label and detail access.
 */
package com.talvedor.lushu.android.features.roadconditions

data class RoadReportItem(
    val id: String,
    val title: String,
    val content: String,
    val updatedAt: String,
    val status: Int?
) {
    /**
     * Null or unrecognised status codes fall through to the else label.
     */
    val statusText: String
        get() = when (status) {
            1 -> "审核通过"
            2 -> "待审核"
            3 -> "已过期"
            0 -> "审核不通过"
            else -> "状态待确认"
        }

    /**
     * Only status 1 opens the detail.
     */
    val canOpenDetail: Boolean
        get() = status == 1
}
