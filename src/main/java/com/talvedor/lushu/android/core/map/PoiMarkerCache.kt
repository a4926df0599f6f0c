package com.talvedor.lushu.android.core.map

import android.util.LruCache

/** Marker cache bounded by the byte size of the marker bitmaps. */
internal class PoiMarkerCache : LruCache<String, RenderedPoiMarker>(MAX_CACHE_BYTES) {
    override fun sizeOf(key: String, value: RenderedPoiMarker): Int {
        val bitmap = value.descriptor.bitmap
        // Without a bitmap, the size is estimated at 4 bytes per pixel, as for ARGB_8888.
        return bitmap?.byteCount ?: (value.descriptor.width * value.descriptor.height * 4)
    }

    private companion object {
        const val MAX_CACHE_BYTES = 12 * 1024 * 1024
    }
}
