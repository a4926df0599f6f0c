/*
 * Produces a watermarked copy of an exported asset as a temp file in the cache directory. render
 * validates the label and builds one stamp bitmap, then picks the image path or the PDF path by
 * export kind. The image path decodes the picture strip by strip with a region decoder and writes
 * PNG rows. The PDF path appends a stamp layer to every page with PDFBox. Both paths draw the same
 * stamp ten times in a 2 by 5 grid, and the result must match the source's width, height and page
 * count, with the caller's current callback invoked between stages and inside loops.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import androidx.exifinterface.media.ExifInterface
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.util.Matrix
import java.io.File
import kotlin.math.min

internal object ContentAssetWatermark {
    /**
     * Returns the re-inspected file with watermarked set. Any throwable, including one raised by
     * current, first deletes the temp file. OutOfMemoryError becomes an export failure and
     * everything else is rethrown unchanged.
     */
    fun render(context: Context, source: ContentAssetFile, current: () -> Unit): ContentAssetFile {
        val label = exportWatermarkLabel(source.source.watermarkText)
        current()
        val target = File.createTempFile("route-guide-watermark-", ".tmp", context.cacheDir)
        return try {
            val stamp = stamp(label)
            try {
                when (source.source.kind) {
                    ContentAssetExportKind.ORIGINAL_MAP -> image(source, target, stamp, current)
                    ContentAssetExportKind.PDF -> pdf(context, source, target, stamp, current)
                }
            } finally {
                // The stamp is recycled once drawing ends, whether or not it succeeded, so it must
                // not be used after this point.
                stamp.recycle()
            }
            current()
            val verified = ContentAssetFileVerifier.inspect(source.source, target)
            // Watermarking must not change geometry or page count, so any difference from the
            // source counts as a failed export.
            if (verified.width != source.width || verified.height != source.height || verified.pages != source.pages) {
                throw ContentAssetExportFailure("文件内容校验失败，请重新保存")
            }
            current()
            verified.copy(watermarked = true)
        } catch (error: Throwable) {
            target.delete()
            when (error) {
                is OutOfMemoryError -> throw ContentAssetExportFailure("文件处理空间不足，请稍后重试")
                else -> throw error
            }
        }
    }

    /**
     * Draws the label once into a fixed 1024 by 100 ARGB bitmap, centered both ways.
     */
    private fun stamp(label: String): Bitmap {
        val bitmap = Bitmap.createBitmap(1_024, 100, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.DEFAULT_BOLD
            textSize = 62f
            color = 0x141B2D28
            // Only shrinks, never enlarges. A label measuring 1960 px at size 62 gets 62 * 980 /
            // 1960 = 31, which leaves about 22 px of margin on each side of 1024.
            textSize *= min(1f, 980f / measureText(label))
        }
        // This baseline centers the glyph box on y = 50, because ascent is negative and descent is
        // positive.
        val y = 50f - (paint.ascent() + paint.descent()) / 2f
        Canvas(bitmap).drawText(label, (1_024f - paint.measureText(label)) / 2f, y, paint)
        return bitmap
    }

    private fun image(source: ContentAssetFile, output: File, stamp: Bitmap, current: () -> Unit) {
        val width = source.width ?: throw ContentAssetExportFailure("原图无法读取，请重试")
        val height = source.height ?: throw ContentAssetExportFailure("原图无法读取，请重试")
        // These bounds also keep width * 4 in the strip-height formula well inside Int range.
        if (width !in 1..100_000 || height !in 1..100_000) throw ContentAssetExportFailure("原图尺寸暂不支持保存")
        val orientation = ExifInterface(source.file).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
        // Only unrotated images are accepted, because pixels are copied in stored order and no
        // EXIF rotation is applied to the output.
        if (orientation != ExifInterface.ORIENTATION_NORMAL && orientation != ExifInterface.ORIENTATION_UNDEFINED) {
            throw ContentAssetExportFailure("原图方向信息暂不支持保存")
        }
        val decoder = BitmapRegionDecoder.newInstance(source.file.path, false)
            ?: throw ContentAssetExportFailure("原图格式暂不支持保存")
        try {
            // The recorded size must agree with what the decoder sees, or the number of rows
            // written to the PNG would not match its declared height.
            if (decoder.width != width || decoder.height != height) {
                throw ContentAssetExportFailure("原图尺寸校验失败，请重试")
            }
            output.outputStream().buffered().use { raw ->
                val safe = BoundedAssetOutput(raw, current)
                PngRows(safe, width, height).use { rows ->
                    val stripHeight = (8 * 1_024 * 1_024 / (width * 4)).coerceIn(1, 256)
                    // A single buffer holds one row of ARGB pixels and is reused for every row of
                    // every strip.
                    val row = IntArray(width)
                    var top = 0
                    while (top < height) {
                        current()
                        val bottom = minOf(height, top + stripHeight)
                        val bitmap = decoder.decodeRegion(
                            Rect(0, top, width, bottom),
                            BitmapFactory.Options().apply {
                                inPreferredConfig = Bitmap.Config.ARGB_8888
                                inMutable = true
                            },
                        ) ?: throw ContentAssetExportFailure("原图内容无法读取，请重试")
                        // Canvas needs a mutable bitmap. If the decoder ignored inMutable, a
                        // mutable copy is made, and the original is recycled even when copying
                        // fails.
                        val mutable = if (bitmap.isMutable) bitmap else {
                            try {
                                bitmap.copy(Bitmap.Config.ARGB_8888, true)
                                    ?: throw ContentAssetExportFailure("原图内容无法读取，请重试")
                            } finally {
                                bitmap.recycle()
                            }
                        }
                        try {
                            val canvas = Canvas(mutable)
                            // Maps full-image coordinates into this strip. Each stamp is placed as
                            // on the whole image, and only the part crossing the strip lands in
                            // its pixels.
                            canvas.translate(0f, -top.toFloat())
                            // Stamp size follows the whole image, not the strip. For 4000 by 3000,
                            // the width is min(1760, 2250) = 1760 and the height is 1760 * 100 /
                            // 1024 ≈ 171.9.
                            val patternWidth = minOf(width * 0.44f, height * 0.75f)
                            val patternHeight = patternWidth * stamp.height / stamp.width
                            // Tile the stamp over the whole image in a 2 x 5 grid, each copy rotated by -24 degrees.
                            for (ry in 0 until 5) for (rx in 0 until 2) {
                                val cx = (rx + 0.5f) * width / 2f
                                val cy = (ry + 0.5f) * height / 5f
                                canvas.save()
                                canvas.rotate(-24f, cx, cy)
                                canvas.drawBitmap(
                                    stamp,
                                    null,
                                    RectF(
                                        cx - patternWidth / 2f,
                                        cy - patternHeight / 2f,
                                        cx + patternWidth / 2f,
                                        cy + patternHeight / 2f,
                                    ),
                                    Paint(Paint.FILTER_BITMAP_FLAG),
                                )
                                canvas.restore()
                            }
                            // Rows go out top to bottom in strip order, so the PNG receives
                            // exactly height rows in sequence.
                            for (y in 0 until mutable.height) {
                                current()
                                mutable.getPixels(row, 0, width, 0, y, width, 1)
                                rows.row(row)
                            }
                        } finally {
                            mutable.recycle()
                        }
                        top = bottom
                    }
                }
            }
        } finally {
            decoder.recycle()
        }
    }

    private fun pdf(
        context: Context,
        source: ContentAssetFile,
        output: File,
        stamp: Bitmap,
        current: () -> Unit,
    ) {
        // PDFBox's Android port needs its resources loaded before any document is parsed.
        PDFBoxResourceLoader.init(context.applicationContext)
        // Keeps up to 16 MiB of the parsed document in memory and spills the rest, up to 512 MiB,
        // to temp files in the cache directory.
        val settings = MemoryUsageSetting.setupMixed(16L * 1_024 * 1_024, 512L * 1_024 * 1_024)
            .setTempDir(context.cacheDir)
        // Encrypted, signed or modification-restricted documents are rejected before any page is
        // touched.
        PDDocument.load(source.file, settings).use { document ->
            if (document.isEncrypted || document.signatureDictionaries.isNotEmpty() || !document.currentAccessPermission.canModify()) {
                throw ContentAssetExportFailure("此 PDF 暂不支持添加水印保存")
            }
            if (document.numberOfPages != source.pages) throw ContentAssetExportFailure("PDF 页数校验失败，请重试")
            // The stamp is embedded once as a lossless image and reused for every page and grid
            // cell.
            val graphic = LosslessFactory.createFromImage(document, stamp)
            for (page in document.pages) {
                current()
                val box = page.cropBox
                if (!box.width.isFinite() || !box.height.isFinite() || box.width <= 0f || box.height <= 0f) {
                    throw ContentAssetExportFailure("PDF 页面尺寸无效，请重试")
                }
                // Uses the same sizing rule as the image path, measured on the crop box in PDF
                // units.
                val width = minOf(box.width * 0.44f, box.height * 0.75f)
                val height = width * stamp.height / stamp.width
                // Appends after the existing content with compression. It also resets the graphics
                // context, so transforms left behind by the page's own content do not shift the
                // stamps.
                PDPageContentStream(
                    document,
                    page,
                    PDPageContentStream.AppendMode.APPEND,
                    true,
                    true,
                ).use { stream ->
                    stream.saveGraphicsState()
                    stream.addRect(box.lowerLeftX, box.lowerLeftY, box.width, box.height)
                    // Clipping to the crop box keeps the rotated copies inside the visible page
                    // area.
                    stream.clip()
                    for (row in 0 until 5) for (column in 0 until 2) {
                        stream.saveGraphicsState()
                        // Rotates about the grid-cell center and moves the origin there, so
                        // drawing at minus half the size centers each copy on its cell.
                        stream.transform(
                            Matrix.getRotateInstance(
                                Math.toRadians(-24.0),
                                box.lowerLeftX + box.width * (column + 0.5f) / 2f,
                                box.lowerLeftY + box.height * (row + 0.5f) / 5f,
                            )
                        )
                        stream.drawImage(graphic, -width / 2f, -height / 2f, width, height)
                        stream.restoreGraphicsState()
                    }
                    stream.restoreGraphicsState()
                }
            }
            current()
            // Saving goes through BoundedAssetOutput, which also receives current.
            output.outputStream().buffered().use { raw ->
                document.save(BoundedAssetOutput(raw, current))
            }
        }
    }
}
