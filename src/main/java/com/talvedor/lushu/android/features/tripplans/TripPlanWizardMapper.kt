/*
 * Converts a JSON route list into wizard route cards. It drops routes that are not for sale and
 * entries missing an id or title. Each field accepts several alternative JSON key names. Metrics
 * and the cover image come from shared card parsers, with the cover taking the card-sized variant.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.RouteCardMetricsMapper

import kotlinx.serialization.json.JsonElement

object TripPlanWizardMapper {
    fun routes(data: JsonElement?): List<TripPlanWizardRoute> =
        JsonUtils.array(data).mapNotNull { item ->
            if (JsonUtils.bool(item, "onsale", "isSale", "onSale") == false) return@mapNotNull null
            TripPlanWizardRoute(
                id = JsonUtils.int(item, "routeCode", "id", "routeId", "routesId", "routesguidesId") ?: return@mapNotNull null,
                title = JsonUtils.string(item, "title", "name") ?: return@mapNotNull null,
                subtitle =
                    JsonUtils.string(item, "subTitle", "subtitle", "originText")
                        ?: "",
                metrics = RouteCardMetricsMapper.parse(item),
                cover =
                    ImageVariantSelector.select(
                        item,
                        "coverImageVariants",
                        ImageVariantTarget.Card,
                        "coverImage",
                        "coverImgPath",
                    ),
            )
        }
}
