/*
 * The text guide's lifecycle: idle, downloading with byte progress, ready with a local file and
 * page count, or failed with a message.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import java.io.File

sealed interface TextGuideState {
    data object Idle : TextGuideState
    data class Loading(
        val downloadedBytes: Long = 0L,
        val totalBytes: Long = -1L,
    ) : TextGuideState

    data class Ready(
        val file: File,
        val pageCount: Int,
        val fromOfflinePackage: Boolean = false,
    ) : TextGuideState

    data class Failed(
        val message: String,
        val isOffline: Boolean = false,
    ) : TextGuideState
}
