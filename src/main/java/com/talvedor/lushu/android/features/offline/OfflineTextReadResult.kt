/*
 * Outcome of reading offline text: its contents, no file, or failure.
 */
package com.talvedor.lushu.android.features.offline

internal sealed interface OfflineTextReadResult {
    data class Ready(val text: String) : OfflineTextReadResult
    data object Missing : OfflineTextReadResult
    data object ReadFailed : OfflineTextReadResult
}
