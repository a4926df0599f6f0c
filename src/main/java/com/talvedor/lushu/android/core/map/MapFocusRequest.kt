package com.talvedor.lushu.android.core.map

/** 页面侧发起的地图聚焦意图；token 用于区分重复请求。 */
data class MapFocusRequest(
    val annotationId: String,
    val token: Long,
    val moveCamera: Boolean = true
)
