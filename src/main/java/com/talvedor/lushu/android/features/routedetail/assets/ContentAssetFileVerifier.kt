/*
 * Checks a locally saved asset and describes it as a ContentAssetFile. inspect first streams the
 * whole file through digest to get its byte count and SHA-256, and rejects empty files. It then
 * checks by the source's kind: maps must be a recognised image format whose pixels decode, and
 * PDFs must start with the PDF header and open in PdfRenderer with at least one page. Each
 * rejection throws ContentAssetExportFailure with a user-facing message.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import kotlin.text.Charsets

object ContentAssetFileVerifier {
    // Upper bound on the size of an exported asset (512 MiB).
    private const val MAX_ASSET_BYTES = 536_870_912L

    /**
     * Consumes and closes the stream. current is called before every read, so a caller can throw
     * from it to stop a long read.
     */
    fun digest(input: InputStream, current: () -> Unit = {}): Pair<Long, String> = input.use { stream ->
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        // The buffer is 16 times Kotlin's 8 KiB default, which is 128 KiB per read.
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
        while (true) {
            current()
            val read = stream.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            total += read
            // The limit is checked before the chunk is hashed, so reading stops as soon as the
            // total passes 512 MiB. A file of exactly 512 MiB still passes.
            if (total > MAX_ASSET_BYTES) throw ContentAssetExportFailure("文件大小异常，请重新保存")
            digest.update(buffer, 0, read)
        }
        // Each byte is masked to 0..255 so that negative bytes format as two digits. For example,
        // -1 becomes "ff", and the result is always 64 lowercase hex characters.
        total to digest.digest().joinToString("") { "%02x".format(it.toInt().and(255)) }
    }

    fun inspect(source: ContentAssetSource, file: File): ContentAssetFile {
        val (bytes, sha) = digest(file.inputStream())
        if (bytes == 0L) throw ContentAssetExportFailure("原文件为空，请重试")
        return when (source.kind) {
            ContentAssetExportKind.ORIGINAL_MAP -> {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // This bounds-only decode reads just the header. An unrecognised file leaves
                // outMimeType null, which falls to the else branch.
                BitmapFactory.decodeFile(file.path, bounds)
                val (mime, extension) = when (bounds.outMimeType) {
                    "image/jpeg" -> "image/jpeg" to "jpg"
                    "image/png" -> "image/png" to "png"
                    "image/webp" -> "image/webp" to "webp"
                    "image/gif" -> "image/gif" to "gif"
                    "image/bmp" -> "image/bmp" to "bmp"
                    "image/x-ms-bmp" -> "image/x-ms-bmp" to "bmp"
                    "image/heic" -> "image/heic" to "heic"
                    "image/heif" -> "image/heif" to "heif"
                    "image/avif" -> "image/avif" to "avif"
                    else -> throw ContentAssetExportFailure("原图格式无效，请返回线路页刷新")
                }
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw ContentAssetExportFailure("原图无法读取，请重试")
                var sample = 1
                // The sample size doubles until both sides fit within 1024. For 4000x3000, sample
                // 2 still gives 2000, so it stops at 4, giving 1000x750.
                while (bounds.outWidth / sample > 1024 || bounds.outHeight / sample > 1024) sample *= 2
                val options = BitmapFactory.Options().apply { inSampleSize = sample }
                val bitmap = BitmapFactory.decodeFile(file.path, options) ?: throw ContentAssetExportFailure("原图内容无法读取，请重试")
                // The full decode only proves the pixel data is readable. The bitmap is freed at
                // once, and the recorded size is the original bounds, not the sampled size.
                bitmap.recycle()
                ContentAssetFile(source, file, mime, extension, bytes, sha, bounds.outWidth, bounds.outHeight)
            }
            ContentAssetExportKind.PDF -> {
                // Files shorter than 5 bytes get an empty header, which fails the check below.
                // readFully reads exactly 5 bytes.
                val header = if (bytes < 5) "" else DataInputStream(file.inputStream()).use { input ->
                    ByteArray(5).also(input::readFully).toString(Charsets.US_ASCII)
                }
                if (header != "%PDF-") throw ContentAssetExportFailure("未取得有效 PDF 文件，请返回线路页刷新")
                // Any exception from opening the descriptor or the renderer becomes the same
                // failure message, and the cause is not kept.
                val pages = try {
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                        PdfRenderer(descriptor).use { it.pageCount }
                    }
                } catch (e: Exception) {
                    throw ContentAssetExportFailure("PDF 文件无法读取，请重试")
                }
                if (pages <= 0) throw ContentAssetExportFailure("PDF 文件暂无内容")
                ContentAssetFile(source, file, "application/pdf", "pdf", bytes, sha, pages = pages)
            }
        }
    }
}
