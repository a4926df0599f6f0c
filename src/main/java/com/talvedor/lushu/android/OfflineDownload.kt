/*
 * Exposes the view model's download method as a no-argument callback.
 */
package com.talvedor.lushu.android

import com.talvedor.lushu.android.features.offline.OfflineDownloadViewModel

internal fun OfflineDownloadViewModel.offlineDownload(): () -> Unit = ::download
