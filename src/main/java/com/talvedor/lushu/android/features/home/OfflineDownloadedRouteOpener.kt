/*
 * Opens a downloaded package in two steps. The entry lookup runs on the IO dispatcher, then the
 * result is handled on the main dispatcher, where the callbacks and the feedback run.
 */
package com.talvedor.lushu.android.features.home

import android.content.Context
import com.talvedor.lushu.android.features.offline.OfflineDownloadedPackage
import com.talvedor.lushu.android.features.offline.OfflineDownloadedRouteEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openOfflineDownloadedPackage(
    context: Context,
    pkg: OfflineDownloadedPackage,
    onRouteClick: (Int) -> Unit,
    onOfflineExpired: (OfflineDownloadedRouteEntry.ExpiredWithoutGuide) -> Unit
) {
    val entry = withContext(Dispatchers.IO) { loadOfflineEntry(context, pkg) }
    // Main.immediate skips a re-dispatch when the caller is already on the main thread, so the
    // result is handled straight away.
    withContext(Dispatchers.Main.immediate) {
        handleOfflineEntryClick(entry, onRouteClick, onOfflineExpired)
    }
}
