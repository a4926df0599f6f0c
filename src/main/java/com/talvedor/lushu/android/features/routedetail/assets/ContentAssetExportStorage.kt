package com.talvedor.lushu.android.features.routedetail.assets

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import okhttp3.ResponseBody

/**
 * 512 MiB cap, checked against both the declared length and the bytes actually copied.
 */
internal const val MAX_ASSET_EXPORT_BYTES = 512L * 1024L * 1024L

internal fun assetHttpFailure(code: Int): ContentAssetExportFailure = ContentAssetExportFailure(
    when (code) {
        401, 403 -> "登录或线路权益已变化，请返回线路页刷新"
        404 -> "原文件不存在，请返回线路页刷新"
        else -> "原文件暂时无法读取，请稍后重试"
    },
)

private fun writeAssetBody(body: ResponseBody, file: File, current: () -> Unit) {
    val subtype = body.contentType()?.subtype.orEmpty()
    // A JSON or HTML body is an error page rather than the asset, so it is rejected before
    // anything is written.
    if (subtype.contains("json", true) || subtype.contains("html", true)) {
        throw ContentAssetExportFailure("未取得原文件，请返回线路页刷新")
    }
    val contentLength = body.contentLength()
    // An unknown length arrives as -1 and passes here; the copy limit still bounds it.
    if (contentLength > MAX_ASSET_EXPORT_BYTES) throw ContentAssetExportFailure("文件过大，暂时无法保存")
    val count = FileOutputStream(file).use { output ->
        body.byteStream().use { input -> copyAssetBytes(input, output, MAX_ASSET_EXPORT_BYTES, current) }
    }
    // An empty body always fails, and a declared length must match the copied count exactly.
    if (count == 0L || contentLength >= 0L && count != contentLength) {
        throw ContentAssetExportFailure("原文件未完整读取，请重试")
    }
}

internal fun copyAssetBytes(input: InputStream, output: OutputStream, limit: Long, current: () -> Unit): Long {
    val buffer = ByteArray(64 * 1024)
    var copied = 0L
    while (true) {
        // Runs before every read and once more after flush, so the copy can be interrupted between
        // chunks.
        current()
        val read = input.read(buffer)
        if (read < 0) break
        if (read == 0) continue
        copied += read
        // Checked before writing, so no chunk that crosses the limit reaches the output.
        if (copied > limit) throw ContentAssetExportFailure("文件大小异常，请重新保存")
        output.write(buffer, 0, read)
    }
    output.flush()
    current()
    return copied
}
