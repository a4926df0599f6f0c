/*
 * Validates search keywords and turns loosely typed JSON search responses into suggestion items,
 * discovery regions, display text and click actions. suggestions reads an array under a "list"
 * key, while resultItems and regions expect a bare array. Both suggestion paths parse entries
 * through the private suggestion parser, which drops entries missing a known type, an id or a
 * title. actionFor checks an item's optional target against the item's own ids before deciding
 * what to open.
 */
package com.talvedor.lushu.android.features.search

import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.RouteCardMetricsMapper
import com.talvedor.lushu.android.features.routedetail.formatMetricDistanceMeters
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object SearchDiscoveryPolicy {
    /**
     * Caps only suggestions; resultItems returns every matching entry.
     */
    const val SUGGESTION_LIMIT = 8
    /**
     * Wire values of all three suggestion types, in route, POI, destination order.
     */
    val DEFAULT_TYPES = listOf(
        SearchSuggestionType.Route.wireValue,
        SearchSuggestionType.Poi.wireValue,
        SearchSuggestionType.Destination.wireValue,
    )

    fun normalizedKeyword(raw: String): String? {
        val keyword = raw.trim()
        // Counts code points rather than UTF-16 units, so a surrogate-pair emoji counts as one
        // character.
        val length = keyword.codePointCount(0, keyword.length)
        // Null when the trimmed keyword is empty or longer than 50 code points.
        return keyword.takeIf { length in 1..50 }
    }

    fun keywordValidationMessage(raw: String): String? {
        // Blank input gets no message even though normalizedKeyword rejects it, so only over-long
        // input yields the warning.
        if (raw.trim().isEmpty()) return null
        return if (normalizedKeyword(raw) == null) {
            "搜索词请控制在 50 个字以内"
        } else {
            null
        }
    }

    fun suggestions(data: JsonElement?): List<SearchSuggestionItem> {
        // Malformed entries are dropped before the cap, so they do not use up the eight slots.
        return strictList(data).mapNotNull(::suggestion).take(SUGGESTION_LIMIT)
    }

    fun resultItems(data: JsonElement?, type: SearchSuggestionType): List<SearchSuggestionItem> {
        // Any non-array input gives an empty list, and entries of other types are filtered out.
        return (data as? JsonArray)?.mapNotNull(::suggestion)
            ?.filter { it.type == type }
            .orEmpty()
    }

    fun regions(data: JsonElement?): List<DiscoveryRegion> {
        return strictRegionList(data).mapNotNull { element ->
            val name = JsonUtils.string(element, "regionName") ?: return@mapNotNull null
            val count = JsonUtils.int(element, "publishedRouteCount") ?: return@mapNotNull null
            DiscoveryRegion(name, count)
        }
    }

    /**
     * Checked in order: a route with metrics, then a POI with a route title, then a non-blank
     * subtitle. A route without metrics falls through to its subtitle. For a POI in route "X",
     * dayIndex 3 appends "D3" after the title, while 0 or null appends nothing.
     */
    fun secondaryText(item: SearchSuggestionItem): String? = when {
        item.type == SearchSuggestionType.Route && item.metrics != null -> item.metrics.let {
            "${it.dayCount} 天 · ${formatMetricDistanceMeters(it.distanceMeters.toLong())} 公里 · ${it.poiCount} 游玩点"
        }
        item.type == SearchSuggestionType.Poi &&
            !item.routeTitle.isNullOrBlank() -> "在「${item.routeTitle}」${item.dayIndex?.takeIf { it > 0 }?.let { "D$it" }.orEmpty()}"
        item.subtitle.isNotBlank() -> item.subtitle
        else -> null
    }

    fun actionFor(item: SearchSuggestionItem): SearchSuggestionAction = when (item.type) {
        SearchSuggestionType.Route -> {
            // Needs a positive routeId. If a target is present, it must be ROUTE_DETAIL with the
            // same routeId. For example, item 12 with target 13 gives None.
            val routeId = item.routeId?.takeIf { it > 0 }
                ?.takeIf { item.target == null || (item.target.landingType == "ROUTE_DETAIL" && item.target.routeId == it) }
                ?: return SearchSuggestionAction.None
            SearchSuggestionAction.OpenRoute(routeId)
        }
        SearchSuggestionType.Poi -> {
            val poiId = item.poiId?.takeIf { it.isNotBlank() }
                ?.takeIf {
                    // Because && binds tighter than ||, having no target is enough on its own.
                    // Otherwise a JOURNEY_POI landing must match both ids, and the routeId must be
                    // positive.
                    item.target == null ||
                        item.target.landingType == "JOURNEY_POI" &&
                        item.target.poiId == it &&
                        item.target.routeId == item.routeId &&
                        item.routeId?.takeIf { routeId -> routeId > 0 } != null
                } ?: return SearchSuggestionAction.None
            // Entry context exists only for a positive routeId, so a target-less POI without a
            // route opens with a null entry, and a missing dayIndex becomes 0.
            val routeId = item.routeId?.takeIf { it > 0 }
            SearchSuggestionAction.OpenPoi(
                poiId = poiId,
                entry = routeId?.let {
                    PoiEntryContext(
                        routeId = it,
                        routeTitle = item.routeTitle.orEmpty(),
                        name = item.title,
                        dayIndex = item.dayIndex ?: 0,
                    )
                },
            )
        }
        SearchSuggestionType.Destination -> {
            // When a target is present it alone decides the destination; otherwise fall back to name, then title.
            val destination = if (item.target != null) {
                // Any other landing type gives null and so None, with no fallback to the name or
                // title.
                item.target.destinationId?.takeIf { item.target.landingType == "DESTINATION_ROUTES" }
            } else {
                item.destinationName?.takeIf { it.isNotBlank() } ?: item.title
            }
            // The value is trimmed, and a blank result becomes None.
            destination?.trim()?.takeIf { it.isNotBlank() }
                ?.let(SearchSuggestionAction::SubmitDestination)
                ?: SearchSuggestionAction.None
        }
    }

    private fun strictList(data: JsonElement?): List<JsonElement> {
        // Non-object data, or a missing or non-array "list", gives an empty list.
        return ((data as? JsonObject)?.get("list") as? JsonArray).orEmpty()
    }

    private fun strictRegionList(data: JsonElement?): List<JsonElement> {
        return (data as? JsonArray).orEmpty()
    }

    private fun suggestion(element: JsonElement): SearchSuggestionItem? {
        val type = SearchSuggestionType.fromWire(JsonUtils.string(element, "resultType")) ?: return null
        val id = JsonUtils.string(element, "resultId") ?: return null
        val title = JsonUtils.string(element, "title") ?: return null
        // Only type, id and title are required. Other fields stay null when absent, except the
        // subtitle, which becomes empty. Metrics are parsed only for routes. A target without a
        // landingType never passes any landing check in actionFor.
        return SearchSuggestionItem(
            type = type,
            resultId = id,
            title = title,
            subtitle = JsonUtils.string(element, "subtitle").orEmpty(),
            coverUrl = JsonUtils.string(element, "coverUrl"),
            routeId = JsonUtils.int(element, "routeId"),
            routeTitle = JsonUtils.string(element, "routeTitle"),
            dayIndex = JsonUtils.int(element, "dayIndex"),
            poiId = JsonUtils.string(element, "poiId"),
            destinationName = JsonUtils.string(element, "destinationName"),
            metrics = element.takeIf { type == SearchSuggestionType.Route }?.let(RouteCardMetricsMapper::parse),
            target = JsonUtils.obj(element, "target")?.let { target ->
                SearchResultTarget(
                    landingType = JsonUtils.string(target, "landingType").orEmpty(),
                    routeId = JsonUtils.int(target, "routeId"),
                    journeyId = JsonUtils.int(target, "journeyId"),
                    poiId = JsonUtils.string(target, "poiId"),
                    destinationId = JsonUtils.string(target, "destinationId"),
                )
            },
        )
    }
}
