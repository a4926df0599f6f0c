/*
 * Turns a day-map JSON response into a DayMapPayload holding two polylines, the day's stops, the
 * route legs and a route status. parseDayMap unwraps the root object and takes each polyline from
 * the first present key in its key list. It gathers stops from the planned, backup and skipped
 * groups, then reads the legs. coords and its helpers accept either a delimited string or an array
 * and always return `[lat, lng]` arrays, with orientPair correcting pairs that look swapped. The
 * object holds no state between calls.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.abs

/**
 * Coordinate convention: caller always works with `[lat, lng]` even though the
 * backend ships `lng,lat`-pairs. The heuristic orientation in [orientPair] flips
 * accidentally-swapped pairs.
 */
object TripPlanPolyline {
    data class DayMapPayload(
        val officialPolyline: List<DoubleArray>,
        val userPolyline: List<DoubleArray>,
        val routeStatus: String?,
        val stops: List<Stop>,
        val legs: List<RouteLeg> = emptyList(),
    ) {
        /**
         * Needs status exactly "ready" plus at least two points; a one-point user polyline counts
         * as not ready.
         */
        val isUserRouteReady: Boolean
            get() = routeStatus == "ready" && userPolyline.size >= 2
    }

    data class Stop(
        val id: String,
        val title: String,
        val latitude: Double?,
        val longitude: Double?,
        val stopStatus: String?,
        val navigationEnabled: Boolean,
        val sourceType: String = "",
        val amapPoiId: String = "",
        val poiType: String = "",
    ) {
        /**
         * A null coordinate counts as 0.0, so a stop lying exactly on latitude 0 or longitude 0 is
         * also treated as lacking a coordinate; latitude 31.2 with longitude null gives false.
         */
        val hasCoordinate: Boolean
            get() = (latitude ?: 0.0) != 0.0 && (longitude ?: 0.0) != 0.0
    }

    data class RouteLeg(
        val fromStopId: String,
        val toStopId: String,
        val distanceMeters: Double,
        val durationSeconds: Double,
    )

    /**
     * Keys are tried in list order. Only presence is checked, so an earlier key with an empty or
     * unparsable value still beats a later good one.
     */
    private val OFFICIAL_KEYS = listOf(
        "officialPolyline", "official_polyline", "officialPath", "official_path",
        "basePolyline", "base_polyline", "basePath", "base_path",
    )
    private val USER_KEYS = listOf(
        "polyline", "path", "routePolyline", "route_polyline",
    )

    /**
     * Pick apart a day-map response, either bare or inside one of the wrappers
     * handled by [unwrap]. The route status is read from `day` first, then from the root.
     */
    fun parseDayMap(data: JsonElement?): DayMapPayload {
        val root = unwrap(data)
        val day = root?.get("day") as? JsonObject

        val officialRaw = firstValue(root, OFFICIAL_KEYS)
        val userRaw = firstValue(root, USER_KEYS)
        /**
         * Items in this group get the status fallback "planned" when they carry no status of their
         * own.
         */
        val planStops = root?.get("stops") ?: root?.get("planStops") ?: root?.get("stopList")
        val groups = listOf(
            planStops to "planned",
            root?.get("backupStops") to "backup",
            root?.get("skippedStops") to "skipped",
        )
        /**
         * idx grows for every item, including rejected ones, and keeps counting across groups;
         * with 2 planned items, the first backup item gets index 2.
         */
        var idx = 0
        val stops = buildList {
            for ((blob, fallback) in groups) {
                for (item in JsonUtils.array(blob)) {
                    val s = stop(idx, item, fallback)
                    idx += 1
                    if (s != null) add(s)
                }
            }
        }
        val official = coords(officialRaw)
        val user = coords(userRaw)
        /**
         * A status under `day` takes priority over one at the root.
         */
        val routeStatus = JsonUtils.string(day, "routeStatus", "route_status")
            ?: JsonUtils.string(root, "routeStatus", "route_status")
        val legs = JsonUtils.array(root?.get("legs")).mapNotNull(::routeLeg)
        return DayMapPayload(
            officialPolyline = official,
            userPolyline = user,
            routeStatus = routeStatus,
            stops = stops,
            legs = legs,
        )
    }

    private fun routeLeg(raw: JsonElement?): RouteLeg? {
        val from = JsonUtils.string(raw, "fromStopId", "from_stop_id") ?: return null
        val to = JsonUtils.string(raw, "toStopId", "to_stop_id") ?: return null
        val distance = JsonUtils.double(raw, "distance") ?: return null
        val duration = JsonUtils.double(raw, "duration") ?: return null
        // Drops self-loops, NaN or infinite values and non-positive values, so a leg with distance
        // 0 is discarded.
        if (from == to || !distance.isFinite() || !duration.isFinite() || distance <= 0 || duration <= 0) return null
        return RouteLeg(from, to, distance, duration)
    }

    /**
     * Decode either a `"lng,lat;lng,lat"` string (pairs separated by `;` or `|`)
     * OR an array of `{latitude, longitude}` objects / `[lng, lat]` pairs. Output is
     * always `[lat, lng]`.
     */
    fun coords(value: JsonElement?): List<DoubleArray> {
        if (value == null) return emptyList()
        // A JSON null is a primitive with content "null", so it decodes to an empty list rather
        // than failing.
        if (value is JsonPrimitive) return parseString(value.content)
        val arr = value as? JsonArray ?: return emptyList()
        return arr.mapNotNull(::point)
    }

    private fun parseString(raw: String): List<DoubleArray> {
        if (raw.isBlank()) return emptyList()
        // Malformed parts are dropped one by one, and fields after the second are ignored.
        // "116.4,39.9;121.5,31.2" calls orientPair(39.9, 116.4) and yields [39.9, 116.4], then
        // [31.2, 121.5].
        return raw.split(';', '|').mapNotNull { part ->
            val ll = part.split(',')
            if (ll.size >= 2) {
                val a = ll[0].trim().toDoubleOrNull()
                val b = ll[1].trim().toDoubleOrNull()
                if (a != null && b != null) orientPair(b, a) else null
            } else null
        }
    }

    private fun point(item: JsonElement): DoubleArray? {
        return when (item) {
            is JsonObject -> {
                // Named object fields are taken as given, with no orientation check.
                val lat = JsonUtils.double(item, "latitude", "lat") ?: return null
                val lng = JsonUtils.double(item, "longitude", "lng", "lon") ?: return null
                doubleArrayOf(lat, lng)
            }
            is JsonArray -> {
                if (item.size < 2) return null
                val a = (item[0] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return null
                val b = (item[1] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return null
                // Arrays are read as `[lng, lat]`, the same as the string form.
                orientPair(b, a)
            }
            else -> null
        }
    }

    /**
     * Backend may ship swapped pairs accidentally. Heuristic: a latitude can
     * never exceed ~54° in the PRC, so anything > 54 in `a` is a longitude.
     */
    private fun orientPair(a: Double, b: Double): DoubleArray {
        // Swapped input orientPair(116.4, 39.9) becomes [39.9, 116.4]. When both values are above
        // 54, or both are at most 54, the order is left unchanged.
        return if (abs(a) > 54 && abs(b) <= 54) doubleArrayOf(b, a) else doubleArrayOf(a, b)
    }

    private fun stop(index: Int, raw: JsonElement, fallback: String): Stop? {
        val id = JsonUtils.string(raw, "id", "stopId")?.trim().orEmpty()
        // Stops without an id or a title are skipped, and the other stops are kept.
        if (id.isEmpty()) return null
        val title = JsonUtils.string(raw, "title", "name")?.trim().orEmpty()
        if (title.isEmpty()) return null
        return Stop(
            id = id,
            title = title,
            latitude = JsonUtils.double(raw, "latitude", "lat"),
            longitude = JsonUtils.double(raw, "longitude", "lng", "lon"),
            stopStatus = JsonUtils.string(raw, "stopStatus", "stop_status", "status") ?: fallback,
            navigationEnabled = (JsonUtils.int(raw, "navigationEnabled", "navigation_enabled") ?: 1) != 0,
            sourceType = JsonUtils.string(raw, "sourceType", "source_type").orEmpty(),
            amapPoiId = JsonUtils.string(raw, "amapPoiId", "amap_poi_id").orEmpty(),
            poiType = JsonUtils.string(raw, "poiType", "poi_type").orEmpty(),
        )
    }

    /** Backend wrappers: `{"data": {...}}` / `{"result": {...}}` / `{"payload": {...}}` / `{"map": {...}}`. */
    private fun unwrap(data: JsonElement?): JsonObject? {
        val obj = data as? JsonObject ?: return null
        // The first wrapper key whose value is an object wins, and keys holding non-objects are
        // skipped. Non-object input yields null, which leaves parseDayMap with empty lists and a
        // null status.
        for (key in listOf("data", "result", "payload", "map")) {
            (obj[key] as? JsonObject)?.let { return it }
        }
        return obj
    }

    private fun firstValue(obj: JsonObject?, keys: List<String>): JsonElement? {
        if (obj == null) return null
        for (key in keys) {
            // A key holding JSON null is still present here, so it stops the search.
            obj[key]?.let { return it }
        }
        return null
    }
}
