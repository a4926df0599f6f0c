/*
 * Outcome of reading one JSON file from an offline package: parsed content, or a file that was
 * absent, unparseable or failed to read.
 */
package com.talvedor.lushu.android.features.offline

import kotlinx.serialization.json.JsonElement

sealed interface OfflineJsonReadResult {
    data class Ready(val value: JsonElement) : OfflineJsonReadResult
    data object Missing : OfflineJsonReadResult
    data object Malformed : OfflineJsonReadResult
    data object ReadFailed : OfflineJsonReadResult
}
