/*
 * Checks the search rules: history ordering and size, season by month, price text, on-sale
 * filtering and page info, and how a suggestion becomes an action only when its target agrees.
 */
package com.talvedor.lushu.android.features.search

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SearchRulesTest {
    @Test
    fun historyMovesRepeatsToTheFrontAndKeepsTen() {
        val full = (1..10).map { "w$it" }
        // " w5 " is trimmed, matches an existing entry, and moves to the front; the list stays at
        // ten.
        assertEquals(listOf("w5") + full.filterNot { it == "w5" }, SearchHistoryPolicy.add(full, " w5 "))
        // A new word goes first and pushes out the oldest entry, w10.
        assertEquals(listOf("new") + full.take(9), SearchHistoryPolicy.add(full, "new"))
        // A blank word leaves the history untouched.
        assertEquals(full, SearchHistoryPolicy.add(full, "  "))
    }

    @Test
    fun seasonsAndPricesFollowTheirRules() {
        assertEquals(RouteSeason.Winter, RouteSeason.current(12))
        // Month 12 maps to Winter and month 11 to Autumn.
        assertEquals(RouteSeason.Autumn, RouteSeason.current(11))
        // Wire value 5 maps to no season.
        assertNull(RouteSeason.fromWire(5))
        // The free flag wins over a price.
        assertEquals("免费", SearchResultPresentation.priceText(true, 25.0))
        // With no flag, the price shows with a yen sign and no decimals.
        assertEquals("¥25", SearchResultPresentation.priceText(null, 25.0))
        // A false flag with a zero price gives empty text.
        assertEquals("", SearchResultPresentation.priceText(false, 0.0))
    }

    @Test
    fun onlyRoutesOnSaleAreResults() {
        // Only the first route carries onsale, so the second is dropped by the mapper.
        val data = Json.parseToJsonElement("""{"list":[{"id":1,"title":"a","onsale":1},{"id":2,"title":"b"}],"total":-1,"totalPage":0}""")
        assertEquals(listOf(1), com.talvedor.lushu.android.core.network.JsonUtils.array(data).mapNotNull(SearchRouteMapper::route).map { it.id })
        val page = SearchRouteMapper.pageInfo(data)
        // The negative total comes back as null, and the zero page count comes back as 1.
        assertEquals(SearchPageInfo(null, 1, 1), page)
    }
}

class SearchSuggestionActionTest {
    /**
     * Builds a suggestion whose route id defaults to 5; the title "标题" becomes the destination
     * keyword and POI context.
     */
    private fun item(type: SearchSuggestionType, routeId: Int? = 5, poiId: String? = null, target: SearchResultTarget? = null) =
        SearchSuggestionItem(type, "r", "标题", "", null, routeId, "线路", 2, poiId, null, target = target)

    @Test
    fun suggestionsOpenOnlyWhenTheirTargetAgrees() {
        assertEquals(SearchSuggestionAction.OpenRoute(5), SearchDiscoveryPolicy.actionFor(item(SearchSuggestionType.Route)))
        val otherRoute = SearchResultTarget("ROUTE_DETAIL", 6, null, null, null)
        // The target points at route 6 while the suggestion says route 5, so no action is taken.
        assertEquals(SearchSuggestionAction.None, SearchDiscoveryPolicy.actionFor(item(SearchSuggestionType.Route, target = otherRoute)))
        // A POI suggestion carries its route id, route name, title and the number 2 into the entry
        // context.
        assertEquals(
            SearchSuggestionAction.OpenPoi("9", PoiEntryContext(5, "线路", "标题", 2)),
            SearchDiscoveryPolicy.actionFor(item(SearchSuggestionType.Poi, poiId = "9")),
        )
        assertEquals(SearchSuggestionAction.SubmitDestination("标题"), SearchDiscoveryPolicy.actionFor(item(SearchSuggestionType.Destination)))
        // Fifty-one characters exceed the 50-character keyword limit.
        assertEquals("搜索词请控制在 50 个字以内", SearchDiscoveryPolicy.keywordValidationMessage("字".repeat(51)))
    }
}
