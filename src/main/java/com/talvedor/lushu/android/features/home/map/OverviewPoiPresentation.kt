package com.talvedor.lushu.android.features.home.map

import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.image.MapPinImages
import com.talvedor.lushu.android.core.map.MapAnnotation

/** Pure shaping helpers for overview POI annotations. */
object OverviewPoiPresentation {
    /** Toggle label shown in the legend chip. */
    const val TOGGLE_LABEL = "游玩点"

    /** One-line hint shown while the POI list is loaded but empty or hidden by bubbles. */
    const val HINT_TEXT = "放大到具体线路，再点「搜索这片区域」就能看到游玩点"

    /** Cap for the bubble-preview intro. */
    private const val INTRO_MAX_CHARS = 80

    private val HtmlTag = Regex("<[^>]*>")
    private val Whitespace = Regex("\\s+")

    /**
     * Build the bubble-preview intro from a raw description: strip HTML, collapse whitespace,
     * and cap to [INTRO_MAX_CHARS].
     */
    fun intro(raw: String?): String {
        // Tags become a space, not nothing, so "a<br>b" reads "a b". "&nbsp;" is replaced after
        // tag removal and then collapsed with other whitespace. Null gives "".
        val stripped = (raw ?: "")
            .replace(HtmlTag, " ")
            .replace("&nbsp;", " ")
            .replace(Whitespace, " ")
            .trim()
        // Length counts UTF-16 chars, so a 100-char text keeps chars 0 to 79.
        return if (stripped.length > INTRO_MAX_CHARS) stripped.substring(0, INTRO_MAX_CHARS) else stripped
    }

    /** Annotation id for a POI: carries the guide id and the POI id. */
    fun annotationId(guideId: Int, poiId: String): String = "poi:$guideId:$poiId"

    /** Parse a POI annotation id back into (guideId, poiId); null when it is not a valid POI id. */
    fun parseAnnotationId(id: String?): Pair<Int, String>? {
        if (id == null || !id.startsWith("poi:")) return null
        // Splitting on ':' means a POI id containing ':' gives more than two parts and is
        // rejected. Parsed ids are digits only, so ids built by annotationId round-trip.
        val parts = id.removePrefix("poi:").split(':')
        if (parts.size != 2) return null
        // A non-numeric, zero or negative guide part means the id is not a POI id.
        val guideId = parts[0].toIntOrNull()?.takeIf { it > 0 } ?: return null
        val poi = parts[1].takeIf { it.isNotEmpty() } ?: return null
        return guideId to poi
    }

    /** Total POI count across all route entries. */
    fun totalPoiCount(routes: List<OverviewRouteItem>): Int = routes.sumOf { it.pois.size }

    /**
     * Shape POI annotations from overview routes, de-duplicated by POI id.
     * Uses the entry from [intros] as the preview value when the POI has no description.
     */
    fun annotations(
        routes: List<OverviewRouteItem>,
        intros: Map<String, String>,
    ): List<MapAnnotation> {
        val seen = HashSet<String>()
        val out = ArrayList<MapAnnotation>()
        routes.forEach { route ->
            route.pois.forEach { poi ->
                if (!seen.add(poi.id)) return@forEach
                out += MapAnnotation(
                    title = poi.title,
                    latitude = poi.latitude,
                    longitude = poi.longitude,
                    id = annotationId(poi.guideId, poi.id),
                    poiType = poi.poiType,
                    photoImage = poi.markerImage,
                    description = poi.description.ifEmpty { intros[poi.id].orEmpty() },
                    pinImages = poi.pinImages,
                    hideBehindRegionBubbles = true,
                )
            }
        }
        return out
    }

    /**
     * POIs are hidden when region bubbles are shown and the current zoom is below
     * [regionBubbleMaxZoom]. Unknown zoom or no bubbles never hides.
     */
    fun hiddenByRegionBubbles(
        zoom: Float?,
        hasRegionBubbles: Boolean,
        regionBubbleMaxZoom: Float,
    ): Boolean {
        // For example, with a max zoom of 10, zoom 9.5 hides POIs and zoom 10 shows them.
        return hasRegionBubbles && zoom != null && zoom < regionBubbleMaxZoom
    }

    /**
     * Whether the hint should be visible: the toggle is ON and the POI list is ready
     * but empty, or the POIs are currently hidden by region bubbles. Never visible while
     * the list is not ready or while the layer is off.
     */
    fun hintVisible(
        showPois: Boolean,
        listReady: Boolean,
        totalPoiCount: Int,
        hiddenByRegionBubbles: Boolean,
    ): Boolean {
        if (!showPois || !listReady) return false
        return totalPoiCount == 0 || hiddenByRegionBubbles
    }
}
