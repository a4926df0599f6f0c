/*
 * Decodes map image tiles from a BitmapRegionDecoder and keeps larger decoded regions in memory,
 * so that nearby tiles with the same sample size are cut from an existing bitmap instead of being
 * decoded again. decode checks the request, then finds or decodes a surrounding region. It evicts
 * the least recently used regions to keep the total under 32 MiB, then crops the tile out.
 * Requests it cannot serve that way are decoded directly, and close recycles every cached bitmap.
 */
package com.talvedor.lushu.android.features.offline

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import java.io.Closeable

internal class OfflinePngRegionCache : Closeable {
    /**
     * Sum of allocationByteCount over the cached bitmaps, updated on every insert, eviction and
     * close.
     */
    internal var allocationBytes = 0
        private set
    private data class Key(val bounds: Rect, val sample: Int)

    /**
     * Access order makes iteration start at the least recently read region, which eviction removes
     * first.
     */
    private val regions = LinkedHashMap<Key, Bitmap>(8, .75f, true)

    fun decode(decoder: BitmapRegionDecoder, requested: OfflineMapImageTileRegion): Bitmap? {
        val sample = requested.sampleSize
        val requestedBounds = requested.bounds
        /**
         * A request outside the image, or one with a non-positive sample, produces no bitmap.
         */
        if (sample <= 0 || requestedBounds.isEmpty || requestedBounds.left < 0 ||
            requestedBounds.top < 0 || requestedBounds.right > decoder.width ||
            requestedBounds.bottom > decoder.height
        ) return null
        /**
         * Only power-of-two samples use the cache; a sample of 3, for example, is decoded
         * directly.
         */
        if (sample and (sample - 1) != 0) return direct(decoder, requested)
        var key =
            regions.keys.firstOrNull { it.sample == sample && it.bounds.contains(requestedBounds) }
        /**
         * A new region starts 512 sampled pixels before the request and spans 2048, clamped to the
         * image. With sample 2 and a request whose left edge is 3000, it covers 1976 to 6072.
         */
        val expandedLeft = maxOf(0L, requestedBounds.left - 512L * sample)
        val expandedTop = maxOf(0L, requestedBounds.top - 512L * sample)
        val expanded = Rect(
            expandedLeft.toInt(),
            expandedTop.toInt(),
            minOf(decoder.width.toLong(), expandedLeft + 2048L * sample).toInt(),
            minOf(decoder.height.toLong(), expandedTop + 2048L * sample).toInt(),
        )
        /**
         * A request larger than the expanded area is decoded on its own.
         */
        if (!(key?.bounds ?: expanded).contains(requestedBounds)) {
            return direct(decoder, requested)
        }
        key = key ?: Key(expanded, sample)
        var region = regions[key]
        if (region == null) {
            region = direct(decoder, OfflineMapImageTileRegion(key.bounds, sample)) ?: return null
            // The loop stops once the map is empty, so a single region above the cap is still
            // cached.
            while (regions.isNotEmpty() &&
                allocationBytes + region.allocationByteCount > MAX_BYTES
            ) {
                val eldest = regions.entries.iterator()
                val value = eldest.next().value
                allocationBytes -= value.allocationByteCount
                eldest.remove()
                value.recycle()
            }
            regions[key] = region
            allocationBytes += region.allocationByteCount
        }
        val x = (requestedBounds.left - key.bounds.left) / sample
        val y = (requestedBounds.top - key.bounds.top) / sample
        /**
         * Sizes round up: a width of 1000 at sample 4 gives 250 and 1001 gives 251, which can
         * overrun the region and fall back to a direct decode.
         */
        val outputWidth = (requestedBounds.width() + sample - 1) / sample
        val outputHeight = (requestedBounds.height() + sample - 1) / sample
        if (x + outputWidth > region.width || y + outputHeight > region.height) {
            return direct(decoder, requested)
        }
        /**
         * createBitmap may return the source itself for a full-size crop, so a copy keeps callers
         * from holding a bitmap that the cache later recycles.
         */
        if (x == 0 && y == 0 && outputWidth == region.width && outputHeight == region.height) {
            return region.copy(Bitmap.Config.ARGB_8888, false)
        }
        return Bitmap.createBitmap(region, x, y, outputWidth, outputHeight)
    }

    private fun direct(
        decoder: BitmapRegionDecoder,
        region: OfflineMapImageTileRegion,
    ): Bitmap? = decoder.decodeRegion(
        region.bounds,
        BitmapFactory.Options().apply {
            inSampleSize = region.sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        },
    )

    override fun close() {
        regions.values.forEach(Bitmap::recycle)
        regions.clear()
        allocationBytes = 0
    }

    private companion object {
        const val MAX_BYTES = 32 * 1024 * 1024L
    }
}
