/*
 * Picks a thumbnail to stand for a day from that day's POI list. Each POI gets a rank from its
 * type, and POIs without a thumbnail variant under filePath are dropped. The lowest rank wins, and
 * ties go to the POI that comes earlier in the list.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import com.talvedor.lushu.android.core.map.PoiVisualSpec
import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement

/**
 * Returns null when no POI yields both a rank and a thumbnail image.
 */
internal fun dayCoverFromPois(data: JsonElement?): ImageAssetSelection? {
    return JsonUtils.array(data)
        .asSequence()
        .mapIndexedNotNull { index, poi ->
            val rank = dayCoverTypeRank(JsonUtils.string(poi, "poiType", "type")) ?: return@mapIndexedNotNull null
            val candidate = ImageVariantSelector.select(
                poi,
                "imageVariants",
                ImageVariantTarget.Thumbnail,
                "filePath",
            ) ?: return@mapIndexedNotNull null
            // Keeping the index breaks ties by position. For example, if scenic spots at indexes 3
            // and 5 both rank 0, index 3 supplies the cover.
            Triple(rank, index, candidate)
        }
        .minWithOrNull(compareBy<Triple<Int, Int, ImageAssetSelection>> { it.first }.thenBy { it.second })
        ?.third
}

/** Service stations rank last, so any other POI image is preferred as the cover. */
private const val SERVICE_STATION_COVER_RANK = 1_000

internal fun dayCoverTypeRank(rawType: String?): Int? {
    // A missing type is passed on as an empty code. Any code that fromCode does not recognise is
    // ranked as Other.
    val categoryRank = when (val type = PoiVisualSpec.fromCode(rawType ?: "") ?: PoiVisualSpec.Other) {
        PoiVisualSpec.FreeScenic,
        PoiVisualSpec.TicketScenic -> 0

        PoiVisualSpec.Gas,
        PoiVisualSpec.Charging -> SERVICE_STATION_COVER_RANK

        else -> PoiVisualSpec.filterOrder.indexOf(type).coerceAtLeast(1)
    }
    return categoryRank
}
