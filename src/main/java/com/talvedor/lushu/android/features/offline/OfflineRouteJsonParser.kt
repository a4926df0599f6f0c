/*
 * Turns raw offline route text into a payload that pairs the route JSON object with its mapped
 * native detail, or reports why it was rejected. parseResult decodes the text, accepts either a
 * bare route object or a backend envelope, then passes the route to NativeRoutePlanReadMapper
 * inside a response built with code 0. parse keeps only the Ready case and returns null for every
 * failure.
 */
package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.NativeReadResult
import com.talvedor.lushu.android.core.network.NativeRouteDetail
import com.talvedor.lushu.android.core.network.NativeRoutePlanReadMapper
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

internal object OfflineRouteJsonParser {
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(raw: String): OfflineRouteJsonPayload? =
        (parseResult(raw) as? OfflineRouteJsonParseResult.Ready)?.payload

    fun parseResult(raw: String): OfflineRouteJsonParseResult {
        val element = try {
            json.parseToJsonElement(raw)
        } catch (e: SerializationException) {
            return OfflineRouteJsonParseResult.MalformedJson
        }
        val objectElement = element as? JsonObject ?: return OfflineRouteJsonParseResult.InvalidContract
        // A backend envelope {code, data} is unwrapped only when code is the number 0.
        val routeObject = if ("access" in objectElement) {
            objectElement
        } else if (objectElement["data"] is JsonObject) {
            val code = objectElement["code"] as? JsonPrimitive ?: return OfflineRouteJsonParseResult.InvalidEnvelope
            // A quoted "0" is refused, as is any code that is not exactly 0; for example
            // {"code":1,"data":{}} gives InvalidEnvelope.
            if (code.isString) return OfflineRouteJsonParseResult.InvalidEnvelope
            if (code.intOrNull != 0) return OfflineRouteJsonParseResult.InvalidEnvelope
            objectElement["data"] as JsonObject
        } else {
            // Objects with neither key fall through unchanged, so the mapper decides whether they
            // are valid.
            objectElement
        }

        val detailResult = try {
            NativeRoutePlanReadMapper.routeDetail(BackendResponse(code = 0, data = routeObject))
        } catch (e: IllegalArgumentException) {
            return OfflineRouteJsonParseResult.InvalidContract
        }
        val detail = (detailResult as? NativeReadResult.Success)?.value
            ?: return OfflineRouteJsonParseResult.InvalidContract

        return OfflineRouteJsonParseResult.Ready(
            OfflineRouteJsonPayload(
                json = routeObject,
                native = detail,
            ),
        )
    }
}
