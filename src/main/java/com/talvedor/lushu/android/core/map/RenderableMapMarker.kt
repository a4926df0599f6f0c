/*
 * Markers after aggregation: one annotation drawn as a Single or a Chip, or a Cluster that groups
 * annotations under a representative.
 */
package com.talvedor.lushu.android.core.map

import com.amap.api.maps.model.LatLng

/**
 * 已经过聚合决策的地图标记。
 */
internal sealed interface RenderableMapMarker {

    data class Single(val annotation: MapAnnotation) :
        RenderableMapMarker

    data class Chip(val annotation: MapAnnotation) :
        RenderableMapMarker

    /**
     * focus defaults to center unless it is given separately.
     */
    data class Cluster(
        val annotations: List<MapAnnotation>,
        val center: LatLng,
        val representative: MapAnnotation,
        val focus: LatLng = center,
    ) : RenderableMapMarker
}
