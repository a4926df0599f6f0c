/*
 * Outcome of looking up an offline map image file: found, missing, or a read failure.
 */
package com.talvedor.lushu.android.features.offline

import java.io.File

sealed interface OfflineMapImageMatchResult {
    data class Found(val file: File) : OfflineMapImageMatchResult

    data object Missing : OfflineMapImageMatchResult

    data object ReadFailed : OfflineMapImageMatchResult
}
