/*
 * Checks picked images before upload: metadata reads the MIME type and size from raw bytes,
 * validateSource rejects by type, unreadable size, edge length and total pixels, and
 * validateEncoded caps the re-encoded bytes at 9 MiB, each failing with IllegalArgumentException
 * and a user-facing message.
 */
package com.talvedor.lushu.android.core.media

import android.graphics.BitmapFactory

internal object ImageUploadPolicy {
    private val acceptedMimeTypes = setOf("image/jpeg", "image/png")
    const val MAX_MULTIPART_IMAGE_BYTES = 9 * 1024 * 1024
    const val MAX_EDGE_PIXELS = 12_000
    const val MAX_TOTAL_PIXELS = 24_000_000L

    fun metadata(raw: ByteArray): UploadImageMetadata {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode fills options without allocating pixels, so the returned bitmap is
        // ignored.
        BitmapFactory.decodeByteArray(raw, 0, raw.size, options)
        return UploadImageMetadata(
            mimeType = options.outMimeType,
            width = options.outWidth,
            height = options.outHeight
        )
    }

    fun validateSource(metadata: UploadImageMetadata) {
        require(metadata.mimeType?.lowercase() in acceptedMimeTypes) { "仅支持 JPG、JPEG 或 PNG 图片，请重新选择" }
        require(metadata.width > 0 && metadata.height > 0) { "图片无法解析，请重新选择" }
        require(metadata.width <= MAX_EDGE_PIXELS && metadata.height <= MAX_EDGE_PIXELS) { "图片尺寸过大，宽和高均不能超过 12000 像素" }
        // Longs avoid Int overflow; 12000 × 12000 = 144,000,000 passes the edge check but exceeds
        // 24,000,000 here.
        require(metadata.width.toLong() * metadata.height.toLong() <= MAX_TOTAL_PIXELS) { "图片尺寸过大，总像素不能超过 2400 万" }
    }

    fun validateEncoded(bytes: ByteArray) {
        require(bytes.size <= MAX_MULTIPART_IMAGE_BYTES) { "图片处理后仍超过 9MB，请选择更小的图片" }
    }
}
