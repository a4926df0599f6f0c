/*
 * Turns a JSON elevation payload into a RouteElevationProfile, or into null when the payload
 * cannot be used. map rejects payloads for another route or day. profile then picks the case from
 * status, and for an available profile it builds the summary, points and labels through point and
 * label. Malformed items are dropped rather than failing the whole profile.
 */
package com.talvedor.lushu.android.features.routedetail.elevation

import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Reads an elevation profile: status AVAILABLE, PROCESSING or UNAVAILABLE (case ignored), version,
 * generatedAt, reasonCode, summary {distanceKm, minElevationM, maxElevationM}, points [{distanceKm,
 * elevationM, lat, lng, breakBefore, dayDistanceKm}] and labels [{name, kind, distanceKm,
 * elevationM, dayDistanceKm}].
 */
object RouteElevationProfileMapper {
    /** Null for a payload that is not a profile or that names another route or day. */
    fun map(data: JsonElement?, selection: RouteElevationSelection): RouteElevationProfile? {
        val root = data as? JsonObject ?: return null
        val routeId = JsonUtils.int(root, "routeId")
        val journeyId = JsonUtils.int(root, "journeyId")
        // An id that is present must match the selection. A missing routeId or journeyId is
        // accepted, so a payload without ids goes straight to profile.
        if ((routeId != null && routeId != selection.routeId) || (journeyId != null && journeyId != selection.journeyId)) return null
        return profile(root)
    }

    /**
     * RouteAggregateElevationMapper also calls this directly, after its own route check, and turns
     * a null result into an error.
     */
    internal fun profile(root: JsonObject): RouteElevationProfile? {
        val version = JsonUtils.string(root, "version")
        val generatedAt = JsonUtils.string(root, "generatedAt")
        val reasonCode = JsonUtils.string(root, "reasonCode")
        // Status is upper-cased before matching, so "available" also counts; a missing or unknown
        // status gives null. Processing keeps null fields as they are, while Unavailable fills a
        // missing reasonCode with UNKNOWN.
        return when (JsonUtils.string(root, "status")?.uppercase()) {
            "PROCESSING" -> RouteElevationProfile.Processing(version, generatedAt, reasonCode)
            "UNAVAILABLE" -> RouteElevationProfile.Unavailable(reasonCode ?: "UNKNOWN", version, generatedAt)
            "AVAILABLE" -> {
                val summary = JsonUtils.obj(root, "summary") ?: return null
                // Points are parsed one at a time and bad ones are skipped. If every point lacks
                // lat, the list ends up empty and the whole profile is null.
                val points = JsonUtils.array(root["points"]).mapNotNull(::point)
                // An available profile needs its version, timestamp, summary figures and points.
                if (version == null || generatedAt == null || points.isEmpty()) return null
                // Each missing summary figure returns null from profile. Labels are optional, bad
                // labels are skipped, and labelsVersion may be null.
                RouteElevationProfile.Available(
                    version = version,
                    generatedAt = generatedAt,
                    summary = RouteElevationSummary(
                        distanceKm = JsonUtils.double(summary, "distanceKm") ?: return null,
                        minElevationM = JsonUtils.double(summary, "minElevationM") ?: return null,
                        maxElevationM = JsonUtils.double(summary, "maxElevationM") ?: return null,
                    ),
                    points = points,
                    labels = JsonUtils.array(root["labels"]).mapNotNull(::label),
                    labelsVersion = JsonUtils.string(root, "labelsVersion"),
                )
            }
            else -> null
        }
    }

    private fun point(item: JsonElement): RouteElevationPoint? {
        val distanceKm = JsonUtils.double(item, "distanceKm") ?: return null
        val elevationM = JsonUtils.double(item, "elevationM") ?: return null
        val lat = JsonUtils.double(item, "lat") ?: return null
        val lng = JsonUtils.double(item, "lng") ?: return null
        // A missing breakBefore means the point continues the current run in
        // RouteElevationGeometry.segments.
        val breakBefore = JsonUtils.bool(item, "breakBefore") ?: false
        return RouteElevationPoint(distanceKm, elevationM, lat, lng, breakBefore, JsonUtils.double(item, "dayDistanceKm"))
    }

    private fun label(item: JsonElement): RouteElevationLabel? {
        // A label needs a non-blank name plus a distance and an elevation; a missing kind or
        // dayDistanceKm does not drop it.
        val name = JsonUtils.string(item, "name")?.takeIf { it.isNotBlank() } ?: return null
        val distanceKm = JsonUtils.double(item, "distanceKm") ?: return null
        val elevationM = JsonUtils.double(item, "elevationM") ?: return null
        return RouteElevationLabel(name, JsonUtils.string(item, "kind").orEmpty(), distanceKm, elevationM, JsonUtils.double(item, "dayDistanceKm"))
    }
}
