/*
 * Sealed outcome of decoding an offline map image, so callers must handle every case.
 */
package com.talvedor.lushu.android.features.offline

import java.io.InputStream

sealed interface OfflineMapImageDecodeResult {
    data class Ready(val stream: InputStream) : OfflineMapImageDecodeResult

    data object InvalidImage : OfflineMapImageDecodeResult

    data object ReadFailed : OfflineMapImageDecodeResult
}
