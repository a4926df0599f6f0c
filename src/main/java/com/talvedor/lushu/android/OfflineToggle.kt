/*
 * Exposes the view model's toggle method as a callback taking one offline package item kind.
 */
package com.talvedor.lushu.android

import com.talvedor.lushu.android.features.offline.OfflineDownloadViewModel
import com.talvedor.lushu.android.features.offline.OfflinePackageItemKind

internal fun OfflineDownloadViewModel.offlineToggle(): (OfflinePackageItemKind) -> Unit = ::toggle
