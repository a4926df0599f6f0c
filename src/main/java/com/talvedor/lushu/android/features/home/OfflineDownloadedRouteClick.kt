/*
 * Acts on an entry that has already been resolved. A guide opens by its guideId, and an expired
 * entry without a guide goes to onOfflineExpired. An unavailable entry shows an error feedback
 * message.
 */
package com.talvedor.lushu.android.features.home

import com.talvedor.lushu.android.features.offline.OfflineDownloadedRouteEntry
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

internal fun handleOfflineEntryClick(
    entry: OfflineDownloadedRouteEntry,
    onRouteClick: (Int) -> Unit,
    onOfflineExpired: (OfflineDownloadedRouteEntry.ExpiredWithoutGuide) -> Unit
) {
    when (entry) {
        is OfflineDownloadedRouteEntry.Guide -> onRouteClick(entry.guideId)
        is OfflineDownloadedRouteEntry.ExpiredWithoutGuide -> onOfflineExpired(entry)
        // Unavailable is matched as a single object, so no callback runs here; the user only sees
        // the error feedback.
        OfflineDownloadedRouteEntry.Unavailable -> OperationFeedbackCenter.show(
            "已下载的内容打不开了，请联网后重新下载",
            OperationFeedbackType.Error
        )
    }
}
