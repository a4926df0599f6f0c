/*
 * Turns a grouped search response into GroupedSearchResults and fails fast on any missing or
 * inconsistent field. parse reads the totals and groups objects and passes each of the route, poi
 * and destination groups to page with a mapper for that group's items. It then checks the counts
 * against each other. page checks the paging fields first and only then runs the mapper over the
 * items array. A missing field throws IllegalStateException through error, and counts that don't
 * add up throw IllegalArgumentException through require.
 */
package com.talvedor.lushu.android.features.search

import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Suppress(
    "ktlint:experimental:multiline-expression-wrapping",
    "ktlint:standard:chain-method-continuation",
    "ktlint:standard:no-multi-spaces",
    "ktlint:standard:trailing-comma-on-call-site",
    "ktlint:standard:function-signature",
)
object GroupedSearchMapper {
    fun parse(data: JsonElement?): GroupedSearchResults {
        val root = data as? JsonObject ?: error("缺少正式搜索响应")
        val totals = root["totals"] as? JsonObject ?: error("缺少搜索计数")
        val groups = root["groups"] as? JsonObject ?: error("缺少搜索分组")
        // Route entries that resultRoute maps to null are dropped, so this item list can be
        // shorter than the group's total.
        val routes = page(groups["route"]) { element ->
            (element as? JsonArray ?: emptyList())
                .mapNotNull(SearchRouteMapper::resultRoute)
        }
        val poi = page(groups["poi"]) { SearchDiscoveryPolicy.resultItems(it, SearchSuggestionType.Poi) }
        val destination = page(groups["destination"]) {
            SearchDiscoveryPolicy.resultItems(
                it,
                SearchSuggestionType.Destination,
            )
        }
        val all = JsonUtils.int(totals, "all") ?: error("缺少总数")
        // The overall count must equal the sum of the group totals. For example, route 3, poi 2
        // and destination 0 require all to be 5, and any other value fails.
        require(all >= 0 && all == routes.total + poi.total + destination.total)
        // A missing per-group count reads as null, so it also fails this equality check.
        require(JsonUtils.int(totals, "route") == routes.total)
        require(JsonUtils.int(totals, "poi") == poi.total)
        require(JsonUtils.int(totals, "destination") == destination.total)
        return GroupedSearchResults(routes, poi, destination, all)
    }

    private fun <T> page(element: JsonElement?, items: (JsonElement) -> List<T>): SearchResultPage<T> {
        val value = element as? JsonObject ?: error("缺少搜索结果页")
        val total = JsonUtils.int(value, "total") ?: error("缺少分组计数")
        val page = JsonUtils.int(value, "page") ?: error("缺少页码")
        val pages = JsonUtils.int(value, "totalPages") ?: error("缺少总页数")
        val data = value["items"] as? JsonArray ?: error("缺少分组结果")
        // Zero pages is accepted even though page must be at least 1.
        require(total >= 0 && page >= 1 && pages >= 0)
        return SearchResultPage(items(data), total, page, pages)
    }
}
