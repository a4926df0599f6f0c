@file:JvmName("OfflineStoragePolicyKt")

package com.talvedor.lushu.android.features.offline

/**
 * 10 GiB across all offline routes.
 */
internal const val OFFLINE_ACCOUNT_CAP_BYTES = 10L * 1_073_741_824L

// Space that must stay free on the device on top of the download itself.
internal const val OFFLINE_DEVICE_FREE_MARGIN_BYTES = 200L * 1024L * 1024L

// Returns null when any value is negative or the sum would overflow.
internal fun sumOfflineBytesOrNull(values: Iterable<Long>): Long? {
    var total = 0L
    for (value in values) {
        // Checked before adding so total never wraps; empty input gives 0.
        if (value < 0L || value > Long.MAX_VALUE - total) return null
        total += value
    }
    return total
}
