/*
 * Turns loosely shaped JSON route geometry into latitude/longitude lists for map drawing. parse
 * and daySegments look for an object under "path" whose keys name segments. coords accepts arrays
 * of pairs or point objects, "a,b;c,d" strings, or nested objects, and passes every candidate
 * point through validPoint, which fixes the axis order and checks ranges. Segments are merged in
 * PATH_SEGMENT_KEY_ORDER.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.JsonUtils
import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object RoutePathParser {
    fun parse(data: JsonElement?): ParsedRoutePath {
        // Without an object "path", the whole input is read as one coordinate list and there are
        // no day segments.
        val path = (data as? JsonObject)?.get("path") as? JsonObject ?: return ParsedRoutePath(coords(data), emptyList())
        // Each segment is parsed once here, and the result is reused for both the merged list and
        // the day list.
        val byKey = path.keys.associateWith { coords(path[it]) }
        val sortedKeys = path.keys.sortedWith(PATH_SEGMENT_KEY_ORDER)
        val all = sortedKeys.flatMap { byKey.getValue(it) }
        val numericDayKeys = path.keys.map { it.toIntOrNull()?.takeIf { value -> value > 0 } }
        // Day segments exist only when every key is a positive integer, so a single key such as
        // "extra" or "0" drops them all.
        val daySegments = if (numericDayKeys.any { it == null }) {
            emptyList()
        } else {
            // Days are sorted by number, so keys "10" and "2" give day 2 and then day 10. Segments
            // with fewer than two points are dropped because they cannot form a line.
            path.keys.zip(numericDayKeys.filterNotNull())
                .sortedBy { (_, dayOrder) -> dayOrder }
                .map { (segmentKey, dayOrder) -> dayOrder to byKey.getValue(segmentKey) }
                .filter { (_, segment) -> segment.size >= 2 }
        }
        return ParsedRoutePath(all, daySegments)
    }

    /**
     * Applies the same day rule as parse without building the merged list, so it parses each
     * segment only once.
     */
    fun daySegments(data: JsonElement?): List<Pair<Int, List<DoubleArray>>> {
        val path = (data as? JsonObject)?.get("path") as? JsonObject ?: return emptyList()
        val numericDayKeys = path.keys.map { it.toIntOrNull()?.takeIf { value -> value > 0 } }
        if (numericDayKeys.any { it == null }) return emptyList()
        return path.keys.zip(numericDayKeys.filterNotNull())
            .sortedBy { (_, dayOrder) -> dayOrder }
            .map { (segmentKey, dayOrder) -> dayOrder to coords(path[segmentKey]) }
            .filter { (_, segment) -> segment.size >= 2 }
    }

    fun coords(data: JsonElement?): List<DoubleArray> =
        when (data) {
            null -> emptyList()
            is JsonArray -> arrayCoords(data)
            is JsonPrimitive -> stringCoords(data.content)
            is JsonObject -> objectCoords(data)
            else -> emptyList()
        }

    private fun objectCoords(value: JsonObject): List<DoubleArray> {
        // A nested "path" takes precedence over the wrapper keys, and an object path is flattened
        // in segment-key order.
        value["path"]?.let { path ->
            return if (path is JsonObject) {
                path.keys.sortedWith(PATH_SEGMENT_KEY_ORDER).flatMap { key -> coords(path[key]) }
            } else {
                coords(path)
            }
        }
        // Otherwise the first of "data", "result" and "payload" that yields any points is used.
        listOf("data", "result", "payload").forEach { key ->
            coords(value[key]).takeIf { it.isNotEmpty() }?.let { return it }
        }
        return emptyList()
    }

    private fun arrayCoords(value: JsonArray): List<DoubleArray> =
        value.mapNotNull { element ->
            when (element) {
                is JsonArray -> {
                    // Only the first two entries are read, so extra values such as altitude are
                    // ignored. Shorter or non-numeric pairs are skipped.
                    if (element.size >= 2) {
                        val first = (element[0] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return@mapNotNull null
                        val second = (element[1] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return@mapNotNull null
                        validPoint(first, second)
                    } else {
                        null
                    }
                }
                is JsonObject -> {
                    // An object point is kept only if both a latitude-like and a longitude-like
                    // value are found.
                    val lat = JsonUtils.double(element, "latitude", "lat", "y") ?: return@mapNotNull null
                    val lng = JsonUtils.double(element, "longitude", "lng", "lon", "x") ?: return@mapNotNull null
                    validPoint(lat, lng)
                }
                else -> null
            }
        }

    /**
     * "30.1,120.2; bad; 31,121" yields two points, because " bad" splits into one part and is
     * skipped.
     */
    private fun stringCoords(raw: String): List<DoubleArray> =
        raw.split(';').mapNotNull { pair ->
            val parts = pair.split(',')
            if (parts.size < 2) {
                null
            } else {
                val first = parts[0].trim().toDoubleOrNull() ?: return@mapNotNull null
                val second = parts[1].trim().toDoubleOrNull() ?: return@mapNotNull null
                validPoint(first, second)
            }
        }

    /**
     * Accept either latitude-first or longitude-first pairs.
     * If only the first element is outside ±90, the pair is treated as longitude-first;
     * otherwise latitude-first order is assumed.
     */
    private fun validPoint(first: Double, second: Double): DoubleArray? {
        // (120.2, 30.1) is swapped to lat 30.1, lng 120.2, while (30.1, 120.2) keeps its order.
        val (lat, lng) = when {
            abs(first) > 90.0 && abs(second) <= 90.0 -> second to first // (lng, lat)
            else -> first to second // (lat, lng), incl. (0,0) and ambiguous
        }
        if (!lat.isFinite() || !lng.isFinite()) return null
        // (95, 200) is not swapped because both values exceed 90, and lat 95 then fails this
        // check.
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        if (lat == 0.0 && lng == 0.0) return null // (0, 0) is rejected
        return doubleArrayOf(lat, lng)
    }

    /**
     * Non-numeric keys sort after numeric ones, and numeric keys compare by value, so "2" comes
     * before "10". Ties fall back to plain string order.
     */
    private val PATH_SEGMENT_KEY_ORDER = compareBy<String>(
        { it.toIntOrNull() == null },
        { it.toIntOrNull() ?: 0 },
        { it },
    )
}
