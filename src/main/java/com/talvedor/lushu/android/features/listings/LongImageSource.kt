/*
 * Decodes a tall image file one horizontal strip at a time through a region decoder created on
 * first decode and released by close; callers take strip bounds from ranges, then decode each, and
 * decoding after close opens a new decoder.
 */
package com.talvedor.lushu.android.features.listings

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.os.Build
import java.io.File
import kotlin.ranges.IntRange

/**
 * 长图分段解码源：解码器懒创建并复用，按段边界分块 decodeRegion。
 */
class LongImageSource(
    val file: File,
    val width: Int,
    val height: Int,
) {
    private var decoder: BitmapRegionDecoder? = null

    val ranges: List<IntRange>
        get() = longImageStripRanges(height)

    /**
     * Shares the lock with close, so recycling never overlaps a decode.
     */
    @Synchronized
    fun decode(range: IntRange, targetWidthPx: Int): Bitmap {
        val dec = decoder ?: (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                BitmapRegionDecoder.newInstance(file.absolutePath)
            else
                @Suppress("DEPRECATION") BitmapRegionDecoder.newInstance(file.absolutePath, false)
            ).also { decoder = it }
        val options = BitmapFactory.Options().apply {
            inSampleSize = longImageSampleSize(width, targetWidthPx)
        }
        // Rect bottom is exclusive, so last + 1 keeps the final row: range 0..511 gives a
        // full-width 512-row strip; a null result throws.
        return dec.decodeRegion(Rect(0, range.first, width, range.last + 1), options)
            ?: error("长图分段解码无结果")
    }

    @Synchronized
    fun close() {
        decoder?.recycle()
        decoder = null
    }
}
