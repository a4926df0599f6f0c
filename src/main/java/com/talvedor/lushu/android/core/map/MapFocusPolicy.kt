package com.talvedor.lushu.android.core.map

/**
 * 用户浏览离开已选 POI 当前可见的记录范围时清除焦点；任一范围未知时不清除。
 */
internal fun shouldClearFocusOnScopeChange(savedScope: String?, currentScope: String?): Boolean =
    currentScope != null && savedScope != null && savedScope != currentScope

/** 只有非标注点击、且 token 不是已恢复 token 的聚焦请求才移动相机。 */
internal fun focusRequestMovesCamera(fromMarkerTap: Boolean, token: Long, restoredToken: Long): Boolean =
    !fromMarkerTap && token != restoredToken
