/*
 * Builds search route cards from loosely typed JSON. route reads rows that may spell each field
 * under several key names and keeps only rows marked on sale. recommendations runs route over an
 * array and keeps the first two rows that map. resultRoute reads search-result rows with fixed
 * keys and accepts only route-type results. Both mappers share the price formatting and image
 * helpers, and pageInfo reads paging fields with fallback defaults.
 */
package com.talvedor.lushu.android.features.search

import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.RouteCardMetricsMapper

import kotlinx.serialization.json.JsonElement

object SearchRouteMapper {
    const val RECOMMENDATION_LIMIT = 2
    const val RECOMMENDATION_FETCH_LIMIT = 6

    /**
     * A negative total becomes null. A missing or non-positive currPage or totalPage falls back to
     * 1, so an empty object gives total null, page 1 of 1.
     */
    fun pageInfo(data: JsonElement?): SearchPageInfo =
        SearchPageInfo(
            total = JsonUtils.int(data, "total")?.takeIf { it >= 0 },
            currentPage = JsonUtils.int(data, "currPage")?.takeIf { it >= 1 } ?: 1,
            totalPages = JsonUtils.int(data, "totalPage")?.takeIf { it >= 1 } ?: 1,
        )

    fun route(element: JsonElement): SearchRouteItem? {
        // Only an explicit true passes, so a missing on-sale flag drops the row just like false.
        if (JsonUtils.bool(element, "onsale", "isSale", "onSale") != true) return null
        // Any of these key names may carry the id, and unlike resultRoute a zero or negative id is
        // not rejected here.
        val id = JsonUtils.int(element, "routeCode", "id", "routeId", "routesId", "routesguidesId") ?: return null
        val title = JsonUtils.string(element, "title", "name") ?: return null
        val price = JsonUtils.double(element, "price")
        val isFree = JsonUtils.bool(element, "isfree", "isFree", "free")
        val cover = JsonUtils.string(element, "coverImgPath", "coverImg", "imgPath", "cover")
        // A missing subtitle becomes an empty string, so the card never holds a null subtitle.
        val hero = JsonUtils.string(element, "subTitle", "subtitle").orEmpty()
        return SearchRouteItem(
            id = id,
            title = title,
            subtitle = hero,
            coverUrl = cover?.let { ImageVariantSelector.normalizeUrl(it) },
            priceText = SearchResultPresentation.priceText(isFree, price),
            metrics = RouteCardMetricsMapper.parse(element),
            coverImage = ImageVariantSelector.select(
                element,
                "coverImageVariants",
                ImageVariantTarget.Card,
                "coverImgPath",
                "coverImg",
                "imgPath",
                "cover",
            ),
        )
    }

    /** 推荐路线列表：取前 [RECOMMENDATION_LIMIT] 条能映射为路线的条目，其余丢弃。 */
    fun recommendations(data: JsonElement?): List<SearchRouteItem> =
        JsonUtils.array(data)
            .mapNotNull { route(it) }
            .take(RECOMMENDATION_LIMIT)

    /** Maps a route-type search result; returns null without a positive routeId or a non-blank title. */
    fun resultRoute(element: JsonElement): SearchRouteItem? {
        // Results of any other type are rejected, so a mixed result list can be filtered with
        // mapNotNull.
        if (JsonUtils.string(element, "resultType") != SearchSuggestionType.Route.wireValue) return null
        val id = JsonUtils.int(element, "routeId")?.takeIf { it > 0 } ?: return null
        val title = JsonUtils.string(element, "title")?.takeIf { it.isNotBlank() } ?: return null
        // The image variant here falls back only to coverUrl, while route also tries coverImgPath,
        // coverImg, imgPath and cover.
        return SearchRouteItem(
            id = id,
            title = title,
            subtitle = JsonUtils.string(element, "subtitle").orEmpty(),
            coverUrl = JsonUtils.string(element, "coverUrl")?.let { ImageVariantSelector.normalizeUrl(it) },
            priceText = SearchResultPresentation.priceText(
                isFree = JsonUtils.bool(element, "isFree"),
                price = JsonUtils.double(element, "price"),
            ),
            metrics = RouteCardMetricsMapper.parse(element),
            coverImage = ImageVariantSelector.select(
                element,
                "coverImageVariants",
                ImageVariantTarget.Card,
                "coverUrl",
            ),
        )
    }
}
