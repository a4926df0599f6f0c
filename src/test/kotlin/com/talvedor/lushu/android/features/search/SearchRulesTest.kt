package com.talvedor.lushu.android.features.search

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SearchRulesTest {
    @Test
    fun historyMovesRepeatsToTheFrontAndKeepsTen() {
        val full = (1..10).map { "w$it" }
        assertEquals(listOf("w5") + full.filterNot { it == "w5" }, SearchHistoryPolicy.add(full, " w5 "))
        assertEquals(listOf("new") + full.take(9), SearchHistoryPolicy.add(full, "new"))
        assertEquals(full, SearchHistoryPolicy.add(full, "  "))
    }

    @Test
    fun seasonsAndPricesFollowTheirRules() {
        assertEquals(RouteSeason.Winter, RouteSeason.current(12))
        assertEquals(RouteSeason.Autumn, RouteSeason.current(11))
        assertNull(RouteSeason.fromWire(5))
        assertEquals("免费", SearchResultPresentation.priceText(true, 25.0))
        assertEquals("¥25", SearchResultPresentation.priceText(null, 25.0))
        assertEquals("", SearchResultPresentation.priceText(false, 0.0))
    }

    @Test
    fun onlyRoutesOnSaleAreResults() {
        val data = Json.parseToJsonElement("""{"list":[{"id":1,"title":"a","onsale":1},{"id":2,"title":"b"}],"total":-1,"totalPage":0}""")
        assertEquals(listOf(1), com.talvedor.lushu.android.core.network.JsonUtils.array(data).mapNotNull(SearchRouteMapper::route).map { it.id })
        val page = SearchRouteMapper.pageInfo(data)
        assertEquals(SearchPageInfo(null, 1, 1), page)
    }
}
