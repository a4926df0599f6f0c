package com.talvedor.lushu.android.core.map

import com.amap.api.maps.model.BitmapDescriptor

/** 已绘制 POI 图片与锚点。 */
data class RenderedPoiMarker(
    val descriptor: BitmapDescriptor,
    val anchorU: Float,
    val anchorV: Float,
)
