/*
 * Decodes regions of an image file into PNG-encoded tile bytes. It keeps one region decoder per
 * source image and a least-recently-used cache of encoded tiles. decode swaps the decoder when the
 * file changes, returns cached bytes on a hit, and otherwise decodes, compresses and stores the
 * tile. Both public methods synchronize on the instance, and once close has run every decode
 * returns ReadFailed.
 */
package com.talvedor.lushu.android.features.offline

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.os.Build
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException

internal class OfflineImageTileSession : Closeable {
    val readSession = OfflineTileReadSession()

    private var source: String? = null
    private var decoder: BitmapRegionDecoder? = null
    private var pngRegions: OfflinePngRegionCache? = null
    /**
     * Access order makes iteration run from least to most recently used, which eviction depends
     * on; bytes holds the summed size of the cached arrays.
     */
    private val tiles = LinkedHashMap<OfflineMapImageTileRegion, ByteArray>(32, .75f, true)
    private var bytes = 0
    private var closed = false

    @Synchronized
    fun decode(image: File, region: OfflineMapImageTileRegion): OfflineMapImageDecodeResult {
        if (closed) return OfflineMapImageDecodeResult.ReadFailed
        return try {
            // Identifies the image version: rewriting the file with a new size or timestamp
            // changes the key and forces a new decoder and an empty tile cache.
            val expected = "${image.canonicalPath}:${image.length()}:${image.lastModified()}"
            if (expected != source) {
                clear()
                decoder = if (Build.VERSION.SDK_INT >= 31) {
                    BitmapRegionDecoder.newInstance(image.absolutePath)
                } else {
                    @Suppress("DEPRECATION")
                    BitmapRegionDecoder.newInstance(image.absolutePath, false)
                }
                // Only the header is read to get the MIME type; PNG sources then decode through
                // OfflinePngRegionCache.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(image.absolutePath, bounds)
                if (bounds.outMimeType == "image/png") pngRegions = OfflinePngRegionCache()
                source = expected
            }
            // A hit also marks the entry as most recently used.
            tiles[region]?.let {
                return OfflineMapImageDecodeResult.Ready(ByteArrayInputStream(it))
            }
            val activeDecoder = decoder ?: return OfflineMapImageDecodeResult.InvalidImage
            val regions = pngRegions
            val bitmap = if (regions != null) {
                regions.decode(activeDecoder, region)
            } else {
                activeDecoder.decodeRegion(region.bounds, BitmapFactory.Options().apply {
                    inSampleSize = region.sampleSize
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                })
            }
            if (bitmap == null) return OfflineMapImageDecodeResult.InvalidImage
            val output = try {
                ByteArrayOutputStream()
                    .use { stream ->
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                            // Returning inside use still closes the stream, and the finally block
                            // still recycles the bitmap.
                            return OfflineMapImageDecodeResult.InvalidImage
                        }
                        stream.toByteArray()
                    }
            } finally {
                bitmap.recycle()
            }
            tiles[region] = output
            bytes += output.size
            // Evict least recently used tiles until the cache fits its byte and count limits.
            while (bytes > 16 * 1024 * 1024 || tiles.size > 128) {
                // The first entry is the least recently used; for example, a 129th tile evicts one
                // entry even when the byte total is far below 16 MiB.
                val iterator = tiles.entries.iterator()
                bytes -= iterator.next().value.size
                iterator.remove()
            }
            OfflineMapImageDecodeResult.Ready(ByteArrayInputStream(output))
        } catch (_: IOException) {
            OfflineMapImageDecodeResult.ReadFailed
        } catch (_: SecurityException) {
            OfflineMapImageDecodeResult.ReadFailed
        } catch (_: IllegalArgumentException) {
            OfflineMapImageDecodeResult.InvalidImage
        } catch (_: IllegalStateException) {
            OfflineMapImageDecodeResult.InvalidImage
        }
    }

    private fun clear() {
        pngRegions?.close()
        pngRegions = null
        decoder?.recycle()
        decoder = null
        source = null
        tiles.clear()
        bytes = 0
    }

    @Synchronized
    override fun close() {
        closed = true
        clear()
        readSession.clear()
    }
}
