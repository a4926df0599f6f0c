/*
 * Turns one overview-route JSON entry into OverviewPoi values by reading its pois array, dropping
 * entries that fail validation and filling fallbacks. Descriptions are shortened through
 * OverviewPoiPresentation.intro, and images come from the variant and pin selectors.
 */
package com.talvedor.lushu.android.features.home.map

import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import com.talvedor.lushu.android.core.image.MapPinImageSelector
import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Parses the POIs out of an overview-route entry's `pois[]` array.
 *
 * Entries without a valid numeric id, valid coordinates (not both zero) or a title are skipped.
 */
object OverviewPoiParser {
    /**
     * Ids of 1 to 16 digits with no leading zero pass, so "0" and "012" are rejected.
     */
    private val PoiId = Regex("""^[1-9]\d{0,15}$""")

    fun parse(route: JsonElement, routeGuideId: Int): List<OverviewPoi> {
        val pois = JsonUtils.array((route as? JsonObject)?.get("pois"))
        // A missing or non-object route gives no POIs.
        if (pois.isEmpty()) return emptyList()

        return pois.mapNotNull { poi ->
            val id = JsonUtils.string(poi, "id") ?: return@mapNotNull null
            if (!PoiId.matches(id)) return@mapNotNull null

            // A latitude outside -90..90 drops the POI rather than being clamped.
            val latitude = JsonUtils.double(poi, "latitude", "lat")
                ?.takeIf { it in -90.0..90.0 }
                ?: return@mapNotNull null
            val longitude = JsonUtils.double(poi, "longitude", "lng", "lon")
                ?.takeIf { it in -180.0..180.0 }
                ?: return@mapNotNull null
            // (0, 0) counts as missing coordinates.
            if (latitude == 0.0 && longitude == 0.0) return@mapNotNull null

            val title = JsonUtils.string(poi, "title", "name") ?: return@mapNotNull null

            OverviewPoi(
                id = id,
                guideId = JsonUtils.int(poi, "guidesId", "guideId")?.takeIf { it > 0 } ?: routeGuideId,
                title = title,
                poiType = JsonUtils.string(poi, "poiType", "type") ?: "99",
                latitude = latitude,
                longitude = longitude,
                description = OverviewPoiPresentation.intro(JsonUtils.string(poi, "description")),
                markerImage = ImageVariantSelector.select(poi, "imageVariants", ImageVariantTarget.Marker, "filePath"),
                pinImages = MapPinImageSelector.select(poi),
            )
        }
    }
}
