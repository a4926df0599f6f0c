/*
 * Tests the pure rules behind route maps, calling top-level functions directly with no setup
 * order. It covers how navigation waypoints are built and capped for each mode, how a prepared
 * navigation is tied to the login session and carries the route tip, how POI picks are toggled and
 * trimmed, how path and POI JSON are parsed when input is messy, and which niche, mode and metrics
 * presentations result. Every test reads the same fixtures: a four-point line, five POIs, and a
 * target built from them.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.BackendResponse
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteMapRulesTest {
    /**
     * Each pair puts the 30.x value first and the 120.x value second. That is the order the parse
     * test below expects after reading "120.3,30.3" strings.
     */
    private val line = listOf(doubleArrayOf(30.0, 120.0), doubleArrayOf(30.1, 120.1), doubleArrayOf(30.2, 120.2), doubleArrayOf(30.3, 120.3))
    /**
     * POI ids run "1" to "5", and each step moves both coordinates by 0.05. No id "9" exists, so a
     * pick of "9" counts as unknown.
     */
    private val pois = (1..5).map { RoutePoiPoint("$it", "点$it", 30.0 + it * 0.05, 120.0 + it * 0.05, "01") }
    /**
     * Its second argument "7" must end up as the numeric journeyId in the request body, as the
     * prepare test checks.
     */
    private val target = MapGameNavigationTarget("day:1", "7", "3", 1, line, pois, "第 1 天")
    private val day = MapGameDay("d1", "3", 1, 1, "第一天", "", "")

    @Test
    fun navigationPointsFollowTheModeAndItsLimits() {
        // In Route mode the pick list is ignored, and the line is bracketed by a named start point
        // and a named end point.
        val route = mapGameNavigationPoints(target, MapGameNavigationMode.Route, emptyList(), offline = false)
        assertEquals("线路起点", route.first().name)
        assertEquals("线路终点", route.last().name)
        // The duplicate "2" counts once. The output lists 1 before 2 even though 2 was picked
        // first. Each name becomes "<id> <title>", and this mode adds no end point.
        val picked = mapGameNavigationPoints(target, MapGameNavigationMode.SelectedPois, listOf("2", "2", "1"), offline = true)
        assertEquals(listOf("线路起点", "1 点1", "2 点2"), picked.map { it.name })
        // A POI-only mode with nothing picked is rejected rather than returning only the start
        // point.
        assertThrows(IllegalArgumentException::class.java) {
            mapGameNavigationPoints(target, MapGameNavigationMode.SelectedPois, emptyList(), offline = false)
        }
        // Four picks exceed the cap of 3 that applies offline in the combined mode, and the
        // exception message is the user-facing toast.
        val tooMany = assertThrows(IllegalArgumentException::class.java) {
            mapGameNavigationPoints(target, MapGameNavigationMode.RouteAndPois, listOf("1", "2", "3", "4"), offline = true)
        }
        assertEquals(poiPickLimitToast(3, true), tooMany.message)
        assertThrows(IllegalArgumentException::class.java) {
            mapGameNavigationPoints(target, MapGameNavigationMode.SelectedPois, listOf("9"), offline = false)
        }
    }

    @Test
    fun preparedNavigationNeedsTheSameSessionAndKeepsTheRouteTip() {
        // Wraps the suspend call. `session` supplies the current token, and `risk` plays the
        // backend call that receives the request body.
        fun prepare(session: () -> String?, risk: suspend (JsonObject, String) -> BackendResponse) =
            runBlocking { prepareMapGameNavigationWithinSession(target, MapGameNavigationMode.Route, emptyList(), false, session, risk) }
        val tip = buildJsonObject { put("isClosedLoop", JsonPrimitive(true)); put("routeTip", JsonPrimitive("环线")) }
        // The tip fields in the response become the result's warning, and no fallback notice is
        // set.
        val ok = prepare({ "t" }) { body, _ -> assertEquals(7, (body["journeyId"] as JsonPrimitive).content.toInt()); BackendResponse(0, data = tip) }
        assertEquals("环线", ok.warning)
        assertNull(ok.notice)
        assertTrue(ok.stillAuthorized())
        // A 500 status does not fail the preparation. It degrades to the loaded route and sets a
        // notice.
        val failed = prepare({ "t" }) { _, _ -> BackendResponse(500) }
        assertEquals("线路提醒暂时没获取到，将按已加载路线导航", failed.notice)
        // With no session token the call fails before any route is produced.
        assertThrows(IllegalStateException::class.java) { prepare({ null }) { _, _ -> BackendResponse(0) } }
        // Unlike the 500 case, this business code is raised as a BackendFailureException instead
        // of degrading.
        assertThrows(BackendFailureException::class.java) { prepare({ "t" }) { _, _ -> BackendResponse(10020) } }
        var token = "a"
        // The token changes while the backend call is in flight, so the result is refused rather
        // than handed to a different session.
        assertThrows(IllegalStateException::class.java) { prepare({ token }) { _, _ -> token = "b"; BackendResponse(0) } }
    }

    @Test
    fun pickingStopsAtTheLimitAndTheDefaultIsCut() {
        // Adding a third id when max is 2 leaves the list unchanged and only flags hitLimit.
        val full = togglePoiPick(listOf("1", "2"), "3", max = 2)
        assertTrue(full.hitLimit)
        assertEquals(listOf("1", "2"), full.ids)
        // Toggling an id that is already picked removes it.
        assertEquals(listOf("2"), togglePoiPick(listOf("1", "2"), "1", max = 2).ids)
        // The combined offline cap here is 3, so the default keeps the first three ids and records
        // the original count of 4.
        val seed = combinedPoiPickDefault(listOf("1", "2", "3", "4"), poiPickMax(offline = true, combined = true))
        assertEquals(listOf("1", "2", "3"), seed.ids)
        assertEquals(4, seed.truncatedFromCount)
        // A list under the cap is not truncated, so truncatedFromCount stays null.
        assertNull(combinedPoiPickDefault(listOf("1"), 3).truncatedFromCount)
    }

    @Test
    fun pathDaySegmentsAndPoiPointsAreReadDefensively() {
        // Day "2" is a "lng,lat" string and day "1" is an array of pairs. The segments come back
        // sorted by day number, and string pairs are swapped so latitude comes first.
        val parsed = RoutePathParser.parse(Json.parseToJsonElement("""{"path":{"2":"120.3,30.3;120.4,30.4","1":[[30.0,120.0],[30.1,120.1]]}}"""))
        assertEquals(listOf(1, 2), parsed.daySegments.map { it.first })
        assertEquals(30.3, parsed.daySegments[1].second.first()[0], 0.0)
        // The 2 + 2 points of both days are joined into one coordinate list.
        assertEquals(4, parsed.coords.size)
        // A single non-numeric key such as "main" empties the whole day split instead of dropping
        // just that key.
        assertTrue(RoutePathParser.parse(Json.parseToJsonElement("""{"path":{"main":"30,120;31,121","1":"30,120;31,121"}}""")).daySegments.isEmpty())
        // The point at 0,0 and the one with a blank title are dropped, and the surviving title is
        // trimmed.
        val points = parseRoutePoiPoints(
            Json.parseToJsonElement("""[{"id":"1","title":" 塔 ","lat":30,"lng":120},{"id":"2","title":"x","lat":0,"lng":0},{"id":"3","title":" ","lat":1,"lng":1}]"""),
            imageBaseUrl = "http://localhost",
        )
        assertEquals(listOf("塔"), points.map { it.title })
        // A point without a type gets "99".
        assertEquals("99", points.single().poiType)
    }

    @Test
    fun nicheAndMetricsPoliciesDecideWhatShows() {
        // Four points are enough for a niche route; the single-point line below yields null.
        val route = nicheRouteFrom(day, line, emptyList())!!
        val presentation = nicheOverviewPresentation(
            listOf(MapGameNicheItem(day, NicheLoadStatus.FAILED), MapGameNicheItem(day.copy(id = "d2"), NicheLoadStatus.READY, route)),
        )
        // The FAILED item gives no branch. The group number 2 comes from the ready item's
        // position, since both items share the same day data apart from id.
        assertEquals(listOf(2), presentation.branches.map { it.groupNumber })
        assertFalse(presentation.allFailed)
        // FAILED and NO_TRACK both count as failed, so allFailed is true when every item is one or
        // the other.
        assertTrue(nicheOverviewPresentation(listOf(MapGameNicheItem(day, NicheLoadStatus.FAILED), MapGameNicheItem(day, NicheLoadStatus.NO_TRACK))).allFailed)
        assertNull(nicheRouteFrom(day, line.take(1), emptyList()))
        // With zero recommended routes, a requested RECOMMENDED mode falls back to NICHE and the
        // switcher is hidden.
        val nicheOnly = mapGameModePresentation(recommendedCount = 0, nicheCount = 3)
        assertEquals(MapGameMode.NICHE, nicheOnly.normalized(MapGameMode.RECOMMENDED))
        assertFalse(nicheOnly.showSwitcher)
        // The journey id "12" is parsed to 12 in the returned selection.
        assertEquals(JourneyDayMetricsSelection(5, 12, 2), JourneyDayMetricsAccessPolicy.resolve(5, "12", 2, 1, true, true, false))
        // A full first-day preview suppresses the metrics selection.
        assertNull(JourneyDayMetricsAccessPolicy.resolve(5, "12", 2, 1, true, true, firstDayFullPreview = true))
        // A journey id that is not numeric yields no selection.
        assertNull(JourneyDayMetricsAccessPolicy.resolve(5, "abc", 2, 1, true, true, false))
        assertEquals(JourneyPathFailureKind.NoTrack, journeyPathFailureKind(BackendFailureException(JOURNEY_PATH_NO_TRACK_CODE, "x")))
    }
}
