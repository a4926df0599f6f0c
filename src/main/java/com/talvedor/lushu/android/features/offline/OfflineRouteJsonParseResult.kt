/*
 * Sealed result of parsing offline route JSON: a Ready payload, or one of three kinds of failure.
 */
package com.talvedor.lushu.android.features.offline

internal sealed interface OfflineRouteJsonParseResult {
    data class Ready(val payload: OfflineRouteJsonPayload) : OfflineRouteJsonParseResult
    data object MalformedJson : OfflineRouteJsonParseResult
    data object InvalidEnvelope : OfflineRouteJsonParseResult
    data object InvalidContract : OfflineRouteJsonParseResult
}
