/*
 * Turns annotation layers into JSON and back, and parses loosely shaped server responses into
 * cloud records. The records method finds an array in the response and reads each object's fields
 * by trying camelCase and snake_case names in order. It decodes the embedded content string
 * through decode, so an invalid layer yields a record with a null layer rather than dropping the
 * record.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

internal object RouteMapAnnotationCodec {

    private const val MAX_JSON_CHARS = 200_000
    /**
     * Unknown keys and lenient syntax are accepted so extra server fields do not fail decoding,
     * and null properties are left out when encoding.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = false
    }

    fun encode(layer: RouteMapAnnotationLayer): String = json.encodeToString(layer)

    fun decode(raw: String?): RouteMapAnnotationLayer? {
        val text = raw?.takeIf { it.isNotBlank() } ?: return null
        return try {
            json.decodeFromString<RouteMapAnnotationLayer>(text).takeIf {
                // A parsed layer with another schema or a zero or negative dimension is treated
                // like a parse failure and yields null.
                it.coordinateSchema == "image-pixel-v2" &&
                    it.imageWidth > 0 &&
                    it.imageHeight > 0
            }
        } catch (_: SerializationException) {
            null
        }
    }

    fun isWithinServerLimit(raw: String): Boolean = raw.length <= MAX_JSON_CHARS

    fun records(data: JsonElement?): List<RouteMapCloudRecord> {
        // An object with none of the listed array keys counts as one record, and a primitive or
        // null yields no records.
        val array = when (data) {
            is JsonArray -> data
            is JsonObject -> listOf("items", "list", "records", "rows")
                .firstNotNullOfOrNull { key -> data[key] as? JsonArray }
                ?: JsonArray(listOf(data))
            else -> JsonArray(emptyList())
        }
        return array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val content = text(
                obj,
                "contentJson",
                "content_json",
                "annotationJson",
                "annotation_json"
            )
            RouteMapCloudRecord(
                id = number(obj, "id", "annotationId", "annotation_id"),
                clientAnnotationId = text(obj, "clientAnnotationId", "client_annotation_id"),
                assetVersion = text(obj, "assetVersion", "asset_version").orEmpty(),
                layer = decode(content)
            )
        }
    }

    private fun text(obj: JsonObject, vararg names: String): String? = names
        .firstNotNullOfOrNull { key -> (obj[key] as? JsonPrimitive)?.contentOrNull }

    private fun number(obj: JsonObject, vararg names: String): Long? = names
        .firstNotNullOfOrNull { key ->
            val primitive = obj[key] as? JsonPrimitive
            // Accepts a number or a numeric string such as "42"; a non-numeric value falls through
            // to the next name.
            primitive?.longOrNull ?: primitive?.contentOrNull?.toLongOrNull()
        }
}
