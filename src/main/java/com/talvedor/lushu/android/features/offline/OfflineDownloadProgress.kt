/*
 * Carries download progress and derives the fraction, whole percent and remaining seconds from the
 * byte counts and the rate.
 */
package com.talvedor.lushu.android.features.offline

data class OfflineDownloadProgress(
    val preparing: Boolean,
    val doneBytes: Long = 0,
    val totalBytes: Long = 0,
    val bytesPerSecond: Long = 0,
    val verifying: Boolean = false
) {
    val fraction: Float
        get() = if (totalBytes <= 0) 0f else (doneBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
    val percent: Int get() = (fraction * 100).toInt()
    /**
     * Null when the rate is zero or nothing is left; for example, 1000 bytes left at 300 B/s gives
     * 3, since integer division truncates.
     */
    val etaSeconds: Long? get() = if (bytesPerSecond > 0 && totalBytes > doneBytes) (totalBytes - doneBytes) / bytesPerSecond else null
}
