package com.talvedor.lushu.android.core.map

/**
 * 地图进入前页面已选择的初始落点，作为首帧相机依据。
 */
data class MapInitialCamera(
    val latitude: Double,
    val longitude: Double,
    val zoom: Float,
    val skipContentFit: Boolean = false
)
