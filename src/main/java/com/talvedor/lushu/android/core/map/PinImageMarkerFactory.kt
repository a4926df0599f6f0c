package com.talvedor.lushu.android.core.map

import android.content.Context
import android.graphics.Bitmap
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.talvedor.lushu.android.core.image.ImageAssetSelection

/**
 * Markers from the server's own pin images (MapPinImages): the image is scaled so its longer edge
 * is 40dp (48dp selected) and stands on the map point with its bottom centre.
 */
internal class PinImageMarkerFactory(context: Context) {
    private val density = context.resources.displayMetrics.density
    private val cache = PoiMarkerCache()

    fun pin(selection: ImageAssetSelection, source: Bitmap, selected: Boolean): RenderedPoiMarker {
        val key = "pin|${selection.contentHash ?: selection.initialUrl}|$selected"
        cache.get(key)?.let { return it }
        val edge = (if (selected) 48f else 40f) * density
        val ratio = edge / maxOf(source.width, source.height, 1)
        val bitmap = Bitmap.createScaledBitmap(
            source,
            (source.width * ratio).toInt().coerceAtLeast(1),
            (source.height * ratio).toInt().coerceAtLeast(1),
            true,
        )
        return RenderedPoiMarker(BitmapDescriptorFactory.fromBitmap(bitmap), anchorU = 0.5f, anchorV = 1f)
            .also { cache.put(key, it) }
    }

    fun clear() {
        cache.snapshot().values.forEach { it.descriptor.recycle() }
        cache.evictAll()
    }
}
