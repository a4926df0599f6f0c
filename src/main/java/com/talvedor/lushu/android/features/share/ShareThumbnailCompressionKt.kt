/*
 * Shrinks a share thumbnail to JPEG bytes within 32 KiB. It tries fixed pairs of quality and scale
 * in order and keeps the first result that is small enough.
 */
package com.talvedor.lushu.android.features.share

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

const val WECHAT_SHARE_THUMB_MAX_BYTES = 32 * 1024

/** 从高清降档到低清的 JPEG 压缩尝试列表。 */
fun thumbCompressionAttempts(): List<ThumbCompressionAttempt> {
    val qualitySteps = listOf(85, 70, 55, 40, 25, 10)
    // Scale is the outer loop, so all six qualities are tried at each size before the image
    // shrinks: 30 attempts, from full size at quality 85 down to quarter size at quality 10.
    val scaleSteps = listOf(1f, 0.75f, 0.5f, 0.35f, 0.25f)
    return scaleSteps.flatMap { scale ->
        qualitySteps.map { quality -> ThumbCompressionAttempt(quality = quality, scale = scale) }
    }
}

/**
 * 压缩缩略图为 JPEG，尽量不超过 [maxBytes]；全部尝试都超限时返回最后一次结果。
 * 先在当前尺寸下逐步降低 JPEG 质量，再逐级缩小尺寸。
 */
fun compressThumbnailToJpeg(
    bitmap: Bitmap,
    maxBytes: Int = WECHAT_SHARE_THUMB_MAX_BYTES,
): ByteArray {
    var lastBytes = ByteArray(0)
    for (attempt in thumbCompressionAttempts()) {
        val scaled = scaledBitmap(bitmap, attempt.scale)
        lastBytes = ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, attempt.quality, out)
            out.toByteArray()
        }
        // Only the temporary scaled copy is recycled; at scale 1 the caller's bitmap is used
        // directly and must stay usable.
        if (scaled !== bitmap) scaled.recycle()
        if (lastBytes.size <= maxBytes) return lastBytes
    }
    return lastBytes
}

private fun scaledBitmap(bitmap: Bitmap, scale: Float): Bitmap {
    if (scale >= 1f) return bitmap
    return Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).toInt().coerceAtLeast(1),
        (bitmap.height * scale).toInt().coerceAtLeast(1),
        true,
    )
}
