package com.talvedor.lushu.android.core.map

/** 地图当前视野边界与缩放级别。 */
data class MapViewportBounds(
    val minLat: Double,
    val maxLat: Double,
    val minLng: Double,
    val maxLng: Double,
    val scale: Int,
)
