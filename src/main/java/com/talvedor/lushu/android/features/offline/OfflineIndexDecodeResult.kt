/*
 * Outcome of reading an offline package index: a decoded index, no index, or malformed content.
 */
package com.talvedor.lushu.android.features.offline

sealed interface OfflineIndexDecodeResult {
    data class Valid(val index: OfflinePackageIndex) : OfflineIndexDecodeResult
    data object Missing : OfflineIndexDecodeResult
    data object Malformed : OfflineIndexDecodeResult
}
