package com.talvedor.lushu.android.core.map

/**
 * 地图标注交互的共享状态：当前展开的标注与已处理过的聚焦、相机、定位 token。
 */
private class MapMarkerInteractionState(
    var expandedId: String? = null,
    var handledFocusToken: Long? = null,
    var handledCameraToken: Long? = null,
    var handledLocateToken: Long = 0L
)
