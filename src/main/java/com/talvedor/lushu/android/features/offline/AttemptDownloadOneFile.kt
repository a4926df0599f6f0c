package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.core.network.AppDownloadPackageFileDTO
import com.talvedor.lushu.android.core.network.resolveDownloadUrl
import java.io.File
import kotlin.io.use
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.ResponseBody

/**
 * One attempt to download a single package file into [rawFile]: stream it under the
 * [byteLimit] budget, reporting this file's byte count at a throttled cadence, and checking
 * cancellation and (via [ensureRouteStillWanted]) whether this route is still wanted after
 * each buffer. The final byte count is reported once the stream is closed.
 */
internal suspend fun attemptDownloadOneFile(
    fetch: suspend (url: String) -> ResponseBody,
    file: AppDownloadPackageFileDTO,
    rawFile: File,
    onFileBytes: (fileBytes: Long) -> Unit,
    byteLimit: Long,
    ensureRouteStillWanted: () -> Unit,
) {
    // The response is closed by use even if the fetch body fails mid-stream or a check below
    // throws.
    val response = fetch(file.resolveDownloadUrl())
    response.use { body ->
        rawFile.outputStream().use { raw ->
            val buffer = ByteArray(65_536)
            var total = 0L
            var lastReportNanos = 0L
            body.byteStream().use { input ->
                while (true) {
                    val bytesRead = input.read(buffer)
                    if (bytesRead < 0) break
                    // Compare against the remaining budget so the check cannot overflow.
                    if (bytesRead > byteLimit - total) {
                        throw OfflineResponseTooLarge()
                    }
                    // Bytes are written only after the budget check passes, so rawFile never holds
                    // more than byteLimit bytes.
                    raw.write(buffer, 0, bytesRead)
                    total += bytesRead
                    // If either check throws, rawFile is left partly written; the use blocks still
                    // close both streams.
                    currentCoroutineContext().ensureActive()
                    ensureRouteStillWanted()
                    // Report progress at most every 200 ms.
                    val now = System.nanoTime()
                    // 200_000_000 ns is 200 ms, so a 10 s download makes about 50 reports.
                    if (now - lastReportNanos >= 200_000_000L) {
                        lastReportNanos = now
                        onFileBytes(total)
                    }
                }
            }
            // This final report runs even inside the 200 ms window, so the exact total is always
            // sent on success. It is skipped on any exception.
            onFileBytes(total)
        }
    }
}
