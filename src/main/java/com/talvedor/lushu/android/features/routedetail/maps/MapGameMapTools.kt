/*
 * Holds one immutable set of map options: location and satellite-layer flags, a locate request
 * counter, optional camera, memory and focus requests, and marker expand or collapse callbacks,
 * each defaulting to false, zero or null.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.map.MapAnnotation
import com.talvedor.lushu.android.core.map.MapCameraMemory
import com.talvedor.lushu.android.core.map.MapCameraRequest
import com.talvedor.lushu.android.core.map.MapFocusRequest

data class MapGameMapTools(
    val myLocationEnabled: Boolean = false,
    val locateRequest: Long = 0L,
    val satelliteLayer: Boolean = false,
    val cameraRequest: MapCameraRequest? = null,
    val cameraMemory: MapCameraMemory? = null,
    val focusRequest: MapFocusRequest? = null,
    val onMarkerCollapsed: (() -> Unit)? = null,
    val onMarkerExpanded: ((MapAnnotation) -> Unit)? = null
)
