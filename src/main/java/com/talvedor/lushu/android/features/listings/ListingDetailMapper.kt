/*
 * Converts a loosely shaped JSON listing payload into ListingDetailData for the detail screen. map
 * reads each field through JsonUtils, trying alternative key names in the order given, and
 * normalizes image URLs with ImageVariantSelector. It builds a kind-specific list of label/value
 * facts with the private fact and priceText helpers. It also decides whether the detail shows an
 * ordered list of slice images or a single long image.
 */
package com.talvedor.lushu.android.features.listings

import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement

// All heterogeneous JSON parsing is done through [JsonUtils].
object ListingDetailMapper {
    fun map(data: JsonElement?, kind: ListingKind): ListingDetailData {
        // Detail long image URL (shown only when detail image slices are inactive).
        val detailImageUrl = JsonUtils.string(data, "detailImgPath", "detailImagePath")
            ?.let { ImageVariantSelector.normalizeUrl(it) }

        // Detail image slices. enabled=true and items is non-empty and every item has a url -> use slice list.
        val slicesObj = JsonUtils.obj(data, "detailImageSlices")
        // One item with a missing or blank URL discards the whole slice list, not just that item.
        val imageSliceUrls: List<String> = run {
            // A missing or non-boolean enabled field counts as disabled.
            val enabled = JsonUtils.bool(slicesObj, "enabled") ?: false
            val items = JsonUtils.array(slicesObj?.get("items"))
            if (!enabled || items.isEmpty() || items.any { JsonUtils.string(it, "url", "imageUrl", "path").isNullOrBlank() }) {
                emptyList()
            } else {
                // Sorts by sortOrder, or order if that is absent, and items with neither go last.
                // Ties keep JSON order through the original index. Example: orders [2, none, 1]
                // give item indices 2, 0, 1. The non-null assertion relies on the blank check
                // above.
                items.withIndex()
                    .sortedWith(
                        compareBy(
                            { JsonUtils.int(it.value, "sortOrder", "order") ?: Int.MAX_VALUE },
                            { it.index },
                        ),
                    )
                    .map { ImageVariantSelector.normalizeUrl(JsonUtils.string(it.value, "url", "imageUrl", "path")!!) }
            }
        }

        // Canonical city names win over the raw ones when both are present.
        val departureCity = JsonUtils.string(data, "canonicalDepartureCity") ?: JsonUtils.string(data, "departureCity")
        val destinationCity = JsonUtils.string(data, "canonicalDestinationCity") ?: JsonUtils.string(data, "destinationCity")
        // Any fact whose value is null or blank is dropped, so the list may be shorter than
        // written or empty.
        val facts = when (kind) {
            // The price fact's label comes from field1 when present. Its value comes from
            // priceText, so a missing price drops this fact.
            ListingKind.Activity -> listOfNotNull(
                fact("出发地", departureCity),
                fact("目的地", destinationCity),
                fact("开始日期", JsonUtils.string(data, "startDate")),
                fact("结束日期", JsonUtils.string(data, "endDate")),
                fact(JsonUtils.string(data, "field1") ?: "费用", priceText(JsonUtils.double(data, "price1"))),
            )
            // The fee line is fixed text, so a Benefit always has at least this one fact.
            ListingKind.Benefit -> listOfNotNull(
                fact("适用城市", JsonUtils.string(data, "city")),
                fact("权益标签", JsonUtils.string(data, "tag")),
                fact("费用说明", "进入页面确认费用与购买方式"),
            )
        }
        // detailImageURLs holds the slices when there are any, otherwise the long image or
        // nothing. usesDetailImageSlices mirrors that choice, and fallbackDetailImageURL keeps the
        // long image even in slice mode. tags splits on semicolons, trims, and drops empties: "a;
        // ;b" gives [a, b].
        return ListingDetailData(
            title = JsonUtils.string(data, "title", "name") ?: "详情",
            subtitle = JsonUtils.string(data, "subTitle", "subtitle").orEmpty(),
            coverURL = JsonUtils.string(data, "coverImgPath", "coverImg", "imgPath")?.let { ImageVariantSelector.normalizeUrl(it) },
            detailImageURLs = imageSliceUrls.ifEmpty { listOfNotNull(detailImageUrl) },
            fallbackDetailImageURL = detailImageUrl,
            usesDetailImageSlices = imageSliceUrls.isNotEmpty(),
            facts = facts,
            startDate = JsonUtils.string(data, "startDate", "start_date").orEmpty(),
            endDate = JsonUtils.string(data, "endDate", "end_date").orEmpty(),
            applicantCount = JsonUtils.int(data, "applyCount", "applicantCount", "registeredCount"),
            capacity = JsonUtils.int(data, "limitPeople", "maxPeople", "capacity"),
            tags = JsonUtils.string(data, "tag")?.split(';')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList(),
            notes = JsonUtils.string(data, "purchaseNotes", "notes", "description"),
        )
    }

    /**
     * Returning null lets listOfNotNull drop the fact entirely instead of showing an empty value.
     */
    private fun fact(label: String, value: String?): Pair<String, String>? =
        if (value.isNullOrBlank()) null else label to value

    /**
     * Zero or negative prices show the free label. Whole amounts lose their decimal: 120.0 gives
     * "¥120", while 99.5 gives "¥99.5".
     */
    private fun priceText(value: Double?): String? = when {
        value == null -> null
        value <= 0.0 -> "免费"
        else -> "¥" + if (value % 1.0 == 0.0) value.toInt() else value
    }
}
