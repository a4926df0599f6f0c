/*
 * Exercises v4 cloud editing against a scripted wire, with no HTTP or disk. The tests cover
 * capability and place-result checks, a create-request journal that blocks new requests after a
 * refusal or an unknown outcome, and a live edit session that saves one command and keeps a
 * refused edit as a draft. MemoryJournal stands in for the pending store, and ScriptedWire answers
 * by the "METHOD path" key and logs each call so command POSTs can be counted.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.io.IOException
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * In-memory pending store; create recovery records under the "last-created" key here, which the
 * test reads back.
 */
internal class MemoryJournal : Trip40PendingStore {
    val entries = mutableMapOf<String, Trip40Request>()
    override fun read(key: String) = entries[key]
    override fun write(key: String, value: Trip40Request) { entries[key] = value }
    override fun clear(key: String) { entries.remove(key) }
}

/** Answers each call from the handler, keyed "METHOD path". */
private class ScriptedWire(val handler: (String, JsonObject?) -> JsonElement) : Trip40Wire {
    /**
     * Every request in order, as "METHOD path".
     */
    val calls = mutableListOf<String>()
    override suspend fun request(method: String, path: String, body: JsonObject?, query: Map<String, String>): JsonElement {
        calls += "$method $path"
        return handler("$method $path", body)
    }
}

class Trip40CloudEditingTest {
    /**
     * Contract 4 with this rules version is what the Api accepts; blank plans may have up to 5
     * days and routing is off.
     */
    private val capabilities = buildJsonObject {
        put("contractVersion", 4); put("rulesVersion", "trip4-20261024-v1")
        putJsonObject("blankQuota") { put("maxDays", 5) }; putJsonObject("features") { put("routing", false) }
    }

    @Test
    fun capabilitiesAndPlaceSearchRejectWhatTheContractDoesNotAllow() = runTest {
        // Same contract number but a different rules version is refused with
        // RULES_VERSION_UNSUPPORTED.
        val stale = Trip40Api(ScriptedWire { _, _ -> buildJsonObject { put("contractVersion", 4); put("rulesVersion", "old") } })
        assertEquals("RULES_VERSION_UNSUPPORTED", (runCatching { stale.capabilities() }.exceptionOrNull() as Trip40Fault).reason)
        val places = Trip40Api(ScriptedWire { _, _ ->
            buildJsonArray {
                // Accepted: the id gains a "amap:" prefix, and the address feeds the context text.
                add(buildJsonObject { put("amapPoiId", "B0FF"); put("title", "宽窄巷子"); put("longitude", 104.05); put("latitude", 30.66); put("address", "青羊区") })
                // An id with a space and "!" is dropped.
                add(buildJsonObject { put("amapPoiId", "bad id!"); put("title", "x"); put("longitude", 1.0); put("latitude", 1.0) })
                // A longitude given as a string is dropped.
                add(buildJsonObject { put("amapPoiId", "B1"); put("title", "y"); put("longitude", "104"); put("latitude", 30.0) })
            }
        }).mapPlaceResults("宽窄")
        assertEquals(listOf("amap:B0FF"), places.places.map { it.id })
        assertEquals("地图地点 · 青羊区", places.context(places.places.single()))
    }

    @Test
    fun createJournalBlocksANewRequestUntilARefusedOneIsReviewed() = runTest {
        val journal = MemoryJournal()
        // The server first refuses every call with a request-id conflict.
        var answer: (String) -> JsonElement = { throw Trip40Fault("REQUEST_ID_CONFLICT", 409) }
        val api = Trip40Api(ScriptedWire { call, _ -> answer(call) })
        val recovery = Trip40CreateRecovery(api, journal)
        assertTrue(runCatching { recovery.execute(api.create("A", null)) }.isFailure)
        // The refused request is kept as a conflict awaiting review.
        assertNotNull(recovery.conflict())
        // Any new create request is blocked until that conflict is reviewed.
        assertEquals("REQUEST_ID_REVIEW_REQUIRED", (runCatching { recovery.execute(api.create("B", null)) }.exceptionOrNull() as Trip40Fault).reason)
        // The POST now returns plan id "42", and any other call returns that plan.
        answer = { call -> if (call.startsWith("POST")) buildJsonObject { put("planId", "42") } else planJson(dayJson("1"), id = "42") }
        // Replacing after review returns the new id, clears the conflict and marks the journal
        // entry COMPLETED.
        assertEquals("42", recovery.replaceAfterReview())
        assertNull(recovery.conflict())
        assertEquals(Trip40CommandPhase.COMPLETED, journal.read("last-created")?.phase)
        // A request whose outcome is unknown may only be sent again unchanged.
        answer = { throw IOException("reset") }
        val unknown = api.create("C", null)
        // The IO failure leaves the request pending under its own requestId.
        assertTrue(runCatching { recovery.execute(unknown) }.isFailure)
        assertEquals(unknown.requestId, recovery.pending()?.requestId)
        // A rebuilt request has a new requestId, so even with retry=true it does not match the
        // pending one and is refused.
        assertEquals("REQUEST_ID_REVIEW_REQUIRED", (runCatching { recovery.execute(api.create("C", null), retry = true) }.exceptionOrNull() as Trip40Fault).reason)
    }

    @Test
    fun liveSessionSavesOneEditAndKeepsARefusedOneAsDraft() = runTest(UnconfinedTestDispatcher()) {
        // Server-side state the wire mutates: revision, stored name, and whether commands are
        // refused.
        var revision = "3"
        var name = "川西"
        var refuse = false
        val wire = ScriptedWire { call, body ->
            when {
                call.endsWith("/capabilities") -> capabilities
                // Opening an edit session returns the current revision.
                call.endsWith("/edit-sessions") -> buildJsonObject { put("editSessionId", "0f8fad5b-d9cb-469f-a165-70867728950e"); put("revision", revision) }
                call.contains("/edit-sessions/") -> buildJsonObject { put("undoAvailable", true) }
                // While refuse is set, the command fails with a revision conflict. Otherwise it
                // stores the name from "data" and bumps the revision to "4".
                call == "POST app/trip-plans/v4/7/commands" -> if (refuse) throw Trip40Fault("REVISION_CONFLICT", 409) else {
                    name = requireNotNull((body?.get("data") as JsonObject).text("name")); revision = "4"; buildJsonObject {}
                }
                else -> savedPlanJson(revision, name)
            }
        }
        val drafts = object : Trip40DraftStorage {
            val saved = mutableMapOf<String, Trip40Plan>()
            override fun read(id: String) = saved[id]
            override fun write(id: String, plan: Trip40Plan) { saved[id] = plan }
            override fun remove(id: String) { saved.remove(id) }
        }
        // The scope shares the test scheduler, so advanceUntilIdle runs the session's background
        // saves.
        val server = Trip40LiveSession(Trip40Api(wire), "7", MemoryJournal(), TestScope(testScheduler), drafts)
        server.load()
        val loaded = requireNotNull(server.state.value.plan)
        // The label becomes the notice prefix once the save succeeds.
        server.submit(loaded.copy(name = "成都周边"), "改名")
        advanceUntilIdle()
        // The version follows the bumped revision, and undo becomes available from the
        // edit-session response.
        with(server.state.value) { assertEquals("成都周边" to "4", plan?.name to plan?.version); assertEquals("改名，已保存", notice); assertTrue(undo.canUndo) }
        refuse = true
        val saved = requireNotNull(server.state.value.plan)
        server.submit(saved.copy(name = "再改"), "改名")
        advanceUntilIdle()
        with(server.state.value) {
            // The refusal surfaces as the fault message with the conflict flag set, and the edit
            // is kept as a draft with nothing left pending.
            assertEquals(Trip40Fault("REVISION_CONFLICT").message, error)
            assertTrue(conflict)
            assertEquals("再改", draft?.name)
            assertNull(pending)
        }
        // Exactly two command POSTs were sent, one saved and one refused, so the refused edit was
        // not resent.
        assertTrue(wire.calls.count { it.startsWith("POST app/trip-plans/v4/7/commands") } == 2)
    }
}
