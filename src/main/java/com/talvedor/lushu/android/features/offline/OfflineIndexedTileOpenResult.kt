/*
 * Reports the outcome of opening an indexed offline tile: either a readable stream or a read
 * failure.
 */
package com.talvedor.lushu.android.features.offline

import java.io.InputStream

sealed interface OfflineIndexedTileOpenResult {
    data class Ready(val stream: InputStream) : OfflineIndexedTileOpenResult
    data object ReadFailed : OfflineIndexedTileOpenResult
}
