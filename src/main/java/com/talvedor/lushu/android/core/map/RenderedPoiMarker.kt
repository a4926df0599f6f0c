package com.talvedor.lushu.android.core.map

import com.amap.api.maps.model.BitmapDescriptor

/** 已绘制 POI 图片与锚点。 */
internal data class RenderedPoiMarker(
    val descriptor: BitmapDescriptor,
    val anchorX: Float,
    val anchorY: Float,
)
