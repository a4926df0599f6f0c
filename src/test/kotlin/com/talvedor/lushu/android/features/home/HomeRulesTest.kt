/*
 * Checks the pure rules behind the home screen. They cover route price rows and badges by
 * membership state, the kinds and ids of recommend items, merging of route lists, paged route
 * index fetching, membership visibility across sessions, and road notice handling. The paging test
 * gives fetchHomeRouteIndexPages a fake suspend loader and records which pages it asks for.
 * Everything else is plain function calls on JSON or value objects.
 */
package com.talvedor.lushu.android.features.home

import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.features.roadconditions.RoadConditionItem
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeRulesTest {
    private fun json(text: String) = Json.parseToJsonElement(text)
    /**
     * Defaults give a priced, non-free route with price "¥39" and no cover.
     */
    private fun route(id: Int, free: Boolean = false, price: String = "¥39", cover: String? = null) =
        HomeRouteItem(id, "线路$id", "", cover, price, free)

    @Test
    fun priceRowAndLeadBadgeFollowMembershipAndPricing() {
        // Free wins even while membership is syncing. A failed sync hides the price, Active
        // unlocks, and an empty price with Inactive is Unknown.
        assertEquals(HomeRoutePriceRowKind.Free, homeRoutePriceRowKind(route(1, free = true), HomeMembershipState.Syncing))
        assertEquals(HomeRoutePriceRowKind.Hidden, homeRoutePriceRowKind(route(1), HomeMembershipState.Failed))
        assertEquals(HomeRoutePriceRowKind.Unlocked, homeRoutePriceRowKind(route(1), HomeMembershipState.Active))
        assertEquals(HomeRoutePriceRowKind.Unknown, homeRoutePriceRowKind(route(1, price = ""), HomeMembershipState.Inactive))
        // ActiveLimited still shows the single price plus a members-free note.
        assertEquals("单条 ¥39 · 会员免费", homeRoutePriceLine(route(1), HomeMembershipState.ActiveLimited))
        // A limited membership does not unlock: its lead badge still advertises membership.
        assertEquals(HomeLeadBadgeKind.Vip, homeLeadBadgeKind(route(1), HomeMembershipState.ActiveLimited))
        // No lead badge is shown while membership is syncing.
        assertEquals(HomeLeadBadgeKind.None, homeLeadBadgeKind(route(1), HomeMembershipState.Syncing))
    }

    @Test
    fun recommendKindsAndIdsComeFromTheirOwnKeys() {
        // With no type key, productType "03" gives Route. A trimmed " 02 " type wins over
        // productType "04", and "07" maps to no kind.
        assertEquals(HomeRecommendKind.Route, homeRecommendKind(json("""{"productType":"03"}""")))
        assertEquals(HomeRecommendKind.Activity, homeRecommendKind(json("""{"type":" 02 ","productType":"04"}""")))
        assertNull(homeRecommendKind(json("""{"type":"07"}""")))
        // Benefit ids come from productId. "12.7" gives 12, and id 3 is ignored.
        assertEquals(12, homeRecommendId(json("""{"productId":"12.7","id":3}"""), HomeRecommendKind.Benefit))
        // Activity ids come from selfDrivingId. The non-numeric "x" gives null rather than falling
        // back to id.
        assertNull(homeRecommendId(json("""{"selfDrivingId":"x","id":3}"""), HomeRecommendKind.Activity))
        // A present external route key without a positive value never falls back to "id".
        assertNull(homeRouteGuideId(json("""{"routeCode":"0","id":9}""")))
        // Only when no external route key is present is "id" used.
        assertEquals(9, homeRouteGuideId(json("""{"id":9}""")))
    }

    @Test
    fun mergesFillOnlyWhatTheFeaturedRouteLacks() {
        val featured = listOf(route(1, cover = "own"), route(2))
        // Route 1 keeps its own cover "own", and route 2, which had none, takes "rec".
        val merged = featured.mergeHomeRouteCovers(listOf(route(1, cover = "other"), route(2, cover = "rec")))
        assertEquals(listOf("own", "rec"), merged.map { it.coverURL })
        // An empty price without explicit pricing takes "¥9" and becomes explicit.
        val priced = listOf(route(3, price = "").copy(hasExplicitPricing = false)).mergeHomeRoutePricing(listOf(route(3, price = "¥9")))
        assertEquals("¥9", priced.single().priceText)
        assertTrue(priced.single().hasExplicitPricing)
        // Appending drops items whose stableKey ("Route-<id>") is already present.
        assertEquals(listOf("Route-1", "Route-2"), appendRecommendPage(listOf(route(1)), listOf(route(1), route(2))).map { it.stableKey })
    }

    @Test
    fun routeIndexPagingStopsAtTotalShortPageOrFailure() = runBlocking {
        val asked = mutableListOf<Int>()
        // Paging stops after the second page in each case traced below, which is consistent with 2
        // acting as the page size: a full page of 2 rows continues unless totalPage is reached.
        val rows = fetchHomeRouteIndexPages(2) { page, _ ->
            asked += page
            // Page p returns ids p*10 and p*10+1 with totalPage 2, so exactly pages 1 and 2 are
            // asked for and 4 rows result.
            BackendResponse(0, data = json("""{"list":[{"id":${page * 10}},{"id":${page * 10 + 1}}],"totalPage":2}"""))
        }
        assertEquals(listOf(1, 2), asked)
        assertEquals(4, rows.size)
        // A bare array is accepted as a page. The failure on page 2 keeps page 1's 2 rows instead
        // of failing the whole fetch.
        val partial = fetchHomeRouteIndexPages(2) { page, _ -> if (page == 1) BackendResponse(0, data = json("""[{"id":1},{"id":2}]""")) else error("down") }
        assertEquals(2, partial.size)
        // One row where 5 are asked for is a short page, so paging ends after the first call.
        val short = fetchHomeRouteIndexPages(5) { _, _ -> BackendResponse(0, data = json("""[{"id":1}]""")) }
        assertEquals(1, short.size)
    }

    @Test
    fun membershipFromAnotherSessionShowsAsSyncing() {
        // A state loaded under session 1 while session 2 is current shows as Syncing; matching
        // sessions show it as loaded.
        assertEquals(HomeMembershipState.Syncing, visibleHomeMembershipState(1L, 2L, HomeMembershipState.Active))
        assertEquals(HomeMembershipState.Active, visibleHomeMembershipState(2L, 2L, HomeMembershipState.Active))
        // A null map access stays null.
        assertNull(visibleHomeOverviewMapAccess(null, 2L, true))
        // The Inactive banner with an offer of "199" includes that price in the lifetime
        // membership copy.
        assertEquals("永久会员 · 一次买断长期可看 ¥199", homeMembershipBannerText(HomeMembershipState.Inactive, null, HomeMembershipOffer("199")))
    }

    @Test
    fun roadNoticesAreTrimmedCappedAndCycled() {
        // Ids and titles are padded with spaces, and item 1's title is blank.
        val items = (1..25).map { RoadConditionItem(" $it ", if (it == 1) "  " else " 路况$it ", "", null, "", emptyList()) }
        // Blank titles are dropped and the rest trimmed and capped, so the first notice comes from
        // item 2.
        val notices = HomeRoadNoticePolicy.fromItems(items)
        assertEquals(HomeRoadNoticePolicy.MAX_NOTICES, notices.size)
        assertEquals(HomeRoadNotice("2", "路况2"), notices.first())
        // Index 2 of 3 wraps to 0, and a count of 0 also gives 0.
        assertEquals(0, HomeRoadNoticePolicy.nextIndex(2, 3))
        assertEquals(0, HomeRoadNoticePolicy.nextIndex(4, 0))
        assertTrue(HomeRoadNoticePolicy.showCountLink(2, staticMode = true))
        // A pressed ticker does not autoplay.
        assertEquals(false, HomeRoadNoticePolicy.shouldAutoPlay(3, staticMode = false, pressed = true))
    }
}
