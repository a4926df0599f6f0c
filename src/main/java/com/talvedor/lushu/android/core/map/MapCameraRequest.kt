/*
 * One camera move: a token, an optional center and zoom or bounds, and whether to animate.
 */
package com.talvedor.lushu.android.core.map

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds

data class MapCameraRequest(
    val token: Long,
    val center: LatLng? = null,
    val zoom: Float = 8f,
    val bounds: LatLngBounds? = null,
    val animate: Boolean = true,
)
