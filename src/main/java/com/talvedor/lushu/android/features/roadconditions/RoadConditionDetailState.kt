/*
 * Immutable snapshot of the road-condition detail screen, starting in loading with nothing fetched
 * yet.
 */
package com.talvedor.lushu.android.features.roadconditions

data class RoadConditionDetailState(
    val loading: Boolean = true,
    val item: RoadConditionItem? = null,
    val error: String? = null,
    val isOffline: Boolean = false,
    val submitting: Boolean = false,
    /** 评论提交后的反馈文案（成功提示或错误信息），消费后置 null。 */
    val message: String? = null,
)
