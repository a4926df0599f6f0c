package com.talvedor.lushu.android.core.map

import com.amap.api.maps.model.Marker

/**
 * Both fields start null and are changed in place.
 */
private class MapSceneMemory(
    var key: List<Any>? = null,
    var elevationMarker: Marker? = null,
)
