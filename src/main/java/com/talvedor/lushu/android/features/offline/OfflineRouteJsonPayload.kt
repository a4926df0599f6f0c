/*
 * Keeps a route's unwrapped JSON object alongside the native detail read from it.
 */
package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.core.network.NativeRouteDetail
import kotlinx.serialization.json.JsonObject

internal data class OfflineRouteJsonPayload(
    val json: JsonObject,
    val native: NativeRouteDetail,
)
