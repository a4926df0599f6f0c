/*
 * Holds one comment on a road condition, with an optional avatar URL.
 */
package com.talvedor.lushu.android.features.roadconditions

data class RoadConditionComment(
    val id: String,
    val nickname: String,
    val content: String,
    val createdAt: String,
    val avatarURL: String?,
)
