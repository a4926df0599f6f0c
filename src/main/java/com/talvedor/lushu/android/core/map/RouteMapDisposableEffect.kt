package com.talvedor.lushu.android.core.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.amap.api.maps.MapView

private class RouteMapDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val poiMarkerFactory: PoiMarkerBitmapFactory,
    private val pinMarkerFactory: PinImageMarkerFactory,
    private val photoLoader: MapPhotoMarkerLoader,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first means no lifecycle event reaches it during teardown. The map
        // view is destroyed last, after the marker caches are cleared.
        lifecycleOwner.lifecycle.removeObserver(observer)
        poiMarkerFactory.clear()
        pinMarkerFactory.clear()
        photoLoader.clear()
        mapView.onDestroy()
    }
}
