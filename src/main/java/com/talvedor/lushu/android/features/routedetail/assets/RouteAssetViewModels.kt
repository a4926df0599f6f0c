/*
 * Picks where the text guide PDF comes from, copies a stream while reporting byte counts, and
 * turns those counts into the loading label.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import com.talvedor.lushu.android.core.config.StorageCache
import com.talvedor.lushu.android.core.network.canTryDownloadedContent

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import kotlin.ranges.coerceIn

/**
 * Progress fires at most once per 64 KiB copied, plus one final report.
 */
private const val PROGRESS_STEP_BYTES = 64 * 1024L

// Prefers the remote PDF when online and falls back to the local copy when the error allows it.
internal suspend fun selectTextGuidePdfFile(
    online: Boolean,
    local: () -> File?,
    remote: suspend () -> File,
): File {
    if (!online) return local() ?: throw UnknownHostException("No usable network or entitled local PDF")
    return try {
        remote()
    } catch (error: Throwable) {
        // Cancellation always propagates, and errors that canTryDownloadedContent rejects skip the
        // local fallback.
        if (error is CancellationException || !error.canTryDownloadedContent()) throw error
        local() ?: throw error
    }
}

internal fun copyWithProgress(
    input: InputStream,
    output: OutputStream,
    onProgress: (Long) -> Unit,
): Long {
    val buffer = ByteArray(8 * 1024)
    var total = 0L
    var lastReported = 0L
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        output.write(buffer, 0, read)
        total += read
        // With the 8 KiB buffer and full reads, reports land at 65536, 131072 and so on.
        if (total - lastReported >= PROGRESS_STEP_BYTES) {
            lastReported = total
            onProgress(total)
        }
    }
    // Reports the exact total even below the next step, so a 10 KiB copy reports 10240 once.
    onProgress(total)
    return total
}

internal fun textGuideProgressLabel(
    downloadedBytes: Long,
    totalBytes: Long,
): String =
    if (downloadedBytes <= 0) {
        "正在加载全程攻略…"
    } else if (totalBytes > 0) {
        // 300 of 1200 bytes gives 25, and coerceIn caps the value at 100 if more arrives than the
        // stated total.
        val percent = ((downloadedBytes * 100) / totalBytes).coerceIn(0, 100)
        "正在加载 $percent% · ${StorageCache.formatSize(downloadedBytes)} / ${StorageCache.formatSize(totalBytes)}"
    } else {
        "正在加载 · 已下载 ${StorageCache.formatSize(downloadedBytes)}"
    }
