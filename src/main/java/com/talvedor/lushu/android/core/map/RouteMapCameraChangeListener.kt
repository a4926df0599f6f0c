package com.talvedor.lushu.android.core.map

import androidx.compose.runtime.State
import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition
import kotlin.math.roundToInt

private class RouteMapCameraChangeListener(
    private val renderMarkers: (String) -> Unit,
    private val map: AMap,
    private val latestOnCameraIdle: State<((MapInitialCamera) -> Unit)?>,
    private val latestOnViewportBoundsChanged: State<((MapViewportBounds) -> Unit)?>,
) : AMap.OnCameraChangeListener {
    override fun onCameraChange(position: CameraPosition?) = Unit

    override fun onCameraChangeFinish(position: CameraPosition?) {
        // Markers are re-rendered before either callback runs.
        renderMarkers("cameraIdle")
        // The listener may pass a null position, so fall back to the map's current camera.
        val finishedPosition = position ?: map.cameraPosition
        latestOnCameraIdle.value?.invoke(
            MapInitialCamera(
                latitude = finishedPosition.target.latitude,
                longitude = finishedPosition.target.longitude,
                zoom = finishedPosition.zoom,
            ),
        )
        // Bounds come from the projection's visible region, not from the camera position.
        val latLngBounds = map.projection.visibleRegion.latLngBounds
        latestOnViewportBoundsChanged.value?.invoke(
            MapViewportBounds(
                minLat = latLngBounds.southwest.latitude,
                maxLat = latLngBounds.northeast.latitude,
                minLng = latLngBounds.southwest.longitude,
                maxLng = latLngBounds.northeast.longitude,
                scale = (position ?: map.cameraPosition).zoom.roundToInt(),
            ),
        )
    }
}
