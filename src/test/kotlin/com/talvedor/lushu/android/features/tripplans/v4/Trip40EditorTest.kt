/*
 * Robolectric Compose tests that drive the trip editor and the route search screen against fixed
 * catalog data. One test also wires the editor to a Trip40LiveSession whose backend is a scripted
 * Trip40Wire. The shared catalog answers with neutral values and throws on reverse and route
 * lookups, so a test that reaches either one fails. The plan comes from the saved-plan JSON
 * builders in Trip40PlanRulesTest.kt. openDay must run before a test touches stop rows, because
 * the rows exist only once the first day is expanded and scrolled into view.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Trip40EditorTest {
    @get:Rule val rule = createComposeRule()

    /**
     * search is empty, every route is readable, the route list is empty and the blank quota is 5.
     * reverse and route call error(), so a geocode or route fetch throws.
     */
    private val catalog = object : Trip40Catalog {
        override suspend fun reverse(lat: Double, lng: Double) = error("no map")
        override suspend fun search(query: String) = Trip40SearchResults()
        override suspend fun canRead(route: String) = true
        override suspend fun routes(query: String) = emptyList<Trip40OfficialRoute>()
        override suspend fun route(id: String) = error("no route")
        override suspend fun blankQuota() = 5
    }

    /**
     * The editor is a scrolling list, so each target is scrolled to before use. The last scroll
     * waits for "2 · 都江堰", the second stop of the saved plan's first day (青城山 then 都江堰), so the
     * stop rows are composed before the caller clicks.
     */
    private fun openDay() {
        rule.onNodeWithTag("trip40_editor").performScrollToNode(hasTestTag("trip40_day_0"))
        rule.onNodeWithTag("trip40_day_0").performClick()
        rule.onNodeWithTag("trip40_editor").performScrollToNode(hasText("2 · 都江堰"))
    }

    @Test
    fun aLocalEditIsUndoneFromItsOwnHistory() {
        // The plan loses its planId and gets a local id, and no server argument is passed, so the
        // reorder and its undo have no backend to go through.
        rule.setContent { Trip40Editor(savedPlan().copy(planId = null, localId = "new:1"), {}, catalog) }
        openDay()
        // The first "↓" moves stop 1 down, which swaps 青城山 and 都江堰, so 都江堰 is then numbered 1.
        rule.onAllNodesWithText("↓")[0].performClick()
        rule.onNodeWithText("1 · 都江堰").assertExists()
        // The notice "已调整顺序" carries the "撤销" action. After the click, 青城山 must be back at
        // position 1.
        rule.onNodeWithTag("trip40_editor").performScrollToNode(hasText("已调整顺序"))
        rule.onNodeWithText("撤销").performClick()
        rule.onNodeWithTag("trip40_editor").performScrollToNode(hasText("1 · 青城山"))
    }

    @Test
    fun theNextPageOfRoutesIsAddedBelowTheFirst() {
        // Delegation with by keeps every other catalog answer. The first page holds 50 routes, "路线
        // 1" to "路线 50". routesAfter returns one route numbered cursor + 1, so "路线 51" appears
        // only if the screen passes "50", the last route's id, as the cursor.
        val paged = object : Trip40Catalog by catalog {
            override suspend fun routes(query: String) = (1..50).map { Trip40OfficialRoute("$it", "路线 $it") }
            override suspend fun routesAfter(query: String, cursor: String) = listOf(Trip40OfficialRoute("${cursor.toInt() + 1}", "路线 ${cursor.toInt() + 1}"))
        }
        rule.setContent { Trip40SearchScreen(savedPlan(), 0, {}, catalog = paged) { _, _, _ -> } }
        rule.onNodeWithTag("trip40_search_results").performScrollToNode(hasText("再来一页"))
        rule.onNodeWithText("再来一页").performClick()
        rule.onNodeWithTag("trip40_search_results").performScrollToNode(hasText("路线 51"))
    }

    @Test
    fun aSessionEditShowsTheSavedPlanOnceTheBackendHasIt() {
        // The wire captures these variables, so a PUT changes what every later plan read returns.
        var revision = "3"
        var status = "planned"
        var name = "川西"
        val wire = object : Trip40Wire {
            // Calls are routed by path in order: capabilities, creating an edit session, calls on
            // one session, then any PUT. Everything else is answered as a plan read.
            override suspend fun request(method: String, path: String, body: JsonObject?, query: Map<String, String>): JsonElement = when {
                path.endsWith("/capabilities") -> buildJsonObject {
                    put("contractVersion", 4); put("rulesVersion", "trip4-20261024-v1")
                    putJsonObject("blankQuota") { put("maxDays", 5) }; putJsonObject("features") { put("routing", false) }
                }
                // A new edit session carries whatever revision the plan has at that moment.
                path.endsWith("/edit-sessions") -> buildJsonObject { put("editSessionId", "0f8fad5b-d9cb-469f-a165-70867728950e"); put("revision", revision) }
                path.contains("/edit-sessions/") -> buildJsonObject {}
                // The PUT turns stop 102 into "backup", moves the revision from 3 to 4 and renames
                // the plan. The next read then differs from the local draft in all three.
                method == "PUT" -> buildJsonObject {}.also { status = "backup"; revision = "4"; name = "川西 · 已整理" }
                else -> planJson(dayJson("11", stopJson("101", "青城山"), stopJson("102", "都江堰", status)), dayJson("12", stopJson("103", "熊猫基地")), revision = revision, name = name)
            }
        }
        // load runs to completion before setContent, so state.value.plan is filled in when
        // requireNotNull reads it.
        val server = Trip40LiveSession(Trip40Api(wire), "7", MemoryJournal(), MainScope())
        runBlocking { server.load() }
        rule.setContent { Trip40Editor(requireNotNull(server.state.value.plan), {}, catalog, server = server) }
        openDay()
        rule.onAllNodesWithText("⋯")[2].performClick()
        rule.onNodeWithText("把它放进备选").performClick()
        rule.waitForIdle()
        // The plan on screen is the one the backend saved, not the local edit.
        rule.onNodeWithText("川西 · 已整理").assertExists()
        // "1 个备选" can only show if the screen counts stop 102, which the backend marked "backup",
        // in the reloaded plan.
        rule.onNodeWithTag("trip40_editor").performScrollToNode(hasText("1 个备选", substring = true))
        assertEquals("已把它放进备选，已保存", server.state.value.notice)
    }
}
