package com.talvedor.lushu.android.features.moderation

/** 待处理的目标内容，统一服务评论列表和地点留言。 */
data class UgcTarget(
    val key: String,
    val content: String,
    val createdAt: String?,
    val owner: String?,
)
