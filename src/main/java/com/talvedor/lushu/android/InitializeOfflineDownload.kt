/*
 * Starts offline download setup for one guide by forwarding its details to initialize.
 */
package com.talvedor.lushu.android

import com.talvedor.lushu.android.features.offline.OfflineDownloadViewModel

internal fun OfflineDownloadViewModel.initializeOfflineDownload(
    guideId: Int,
    routeId: Int,
    guideTitle: String,
    isPurchased: Boolean,
) {
    // The route id goes before the guide id here.
    initialize(
        routeId,
        guideId,
        guideTitle,
        isPurchased,
    )
}
