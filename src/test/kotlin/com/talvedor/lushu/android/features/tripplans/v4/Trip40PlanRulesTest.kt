/*
 * Builds backend-shaped plan JSON for both test files, then checks four pieces of the trip-plan
 * logic. Those are the mapping of server plans, the turning of one draft change into one backend
 * request, the three-way draft review and the classing of write faults. The Trip40Api here wraps a
 * wire that throws on any call, so Trip40CommitPlanner is tested only as a request builder. Each
 * day or stop id must parse as an Int, because stopJson derives its longitude from the id.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * gcjLongitude is 104 plus id / 1000, so "101" gives 104.101 and "103" gives 104.103. extra runs
 * last and can overwrite any base field, as the stale-coordinate test does with gcjLongitude.
 */
internal fun stopJson(id: String, title: String, status: String = "planned", extra: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject {
    put("id", id); put("title", title); put("stopStatus", status); put("gcjLongitude", 104.0 + id.toInt() / 1000.0); put("gcjLatitude", 30.5)
    extra()
}

/**
 * Stops keep the order given, and extra may add day flags after the base fields.
 */
internal fun dayJson(id: String, vararg stops: JsonObject, extra: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject {
    put("dayId", id); put("title", "第 $id 天"); putJsonArray("stops") { stops.forEach { add(it) } }
    extra()
}

/**
 * Defaults give plan 7 at revision 3 with a blank quota of 5 days. The rulesVersion is the one the
 * mapper accepts; other values fail to map.
 */
internal fun planJson(vararg days: JsonObject, id: String = "7", revision: String = "3", name: String = "川西") = buildJsonObject {
    put("rulesVersion", "trip4-20261024-v1"); put("planId", id); put("revision", revision); put("name", name)
    put("remark", ""); put("originType", "BLANK"); putJsonObject("quota") { put("maxDays", 5) }
    putJsonArray("days") { days.forEach { add(it) } }
}

/**
 * Day 11 holds stops 101 and 102, and day 12 holds stop 103. Tests address them by day index 0 and
 * 1.
 */
internal fun savedPlanJson(revision: String = "3", name: String = "川西") =
    planJson(dayJson("11", stopJson("101", "青城山"), stopJson("102", "都江堰")), dayJson("12", stopJson("103", "熊猫基地")), revision = revision, name = name)

/**
 * Goes through the real mapper, so a mapper change alters every fixture built on it.
 */
internal fun savedPlan() = Trip40ServerMapper.plan(savedPlanJson())

class Trip40PlanRulesTest {
    private val api = Trip40Api(object : Trip40Wire {
        override suspend fun request(method: String, path: String, body: JsonObject?, query: Map<String, String>) = error("no calls")
    })
    // Each test instance gets a new random edit-session id.
    private val session = UUID.randomUUID().toString()

    @Test
    fun serverPlanMapsCoordinatesAccessAndDayFlags() {
        val plan = Trip40ServerMapper.plan(planJson(dayJson("11",
            stopJson("101", "官方点") { put("officialPoiId", "900"); put("description", "介绍") },
            stopJson("102", "旧坐标") { put("gcjLongitude", 500.0); put("longitude", 103.5); put("latitude", 31.0); put("navigationEnabled", 0) },
        ) { put("freeDay", true); put("stayAgain", true); put("originStopId", "102") }))
        // In the second stop, extra replaces gcjLongitude with 500.0. The expected lng of 103.5
        // therefore comes from the plain longitude field. A navigationEnabled of 0 must read as
        // false.
        val (official, fallback) = plan.days.single().stops
        // The official stop is expected to be neither accessible nor described, even though a
        // description was sent.
        assertTrue(official.official && !official.accessible && official.description.isEmpty() && official.poiId == "900")
        assertEquals(103.5, fallback.lng, 0.0)
        assertFalse(fallback.navigationEnabled)
        with(plan.days.single()) { assertTrue(free && stayAgain && serverDerived); assertEquals("102", originStopId) }
        // 5 comes from quota.maxDays, 3 from revision and 7 from planId.
        assertEquals(listOf(5, 3, 7), listOf(plan.blankQuota, plan.version?.toInt(), plan.planId?.toInt()))
        assertTrue(runCatching { Trip40ServerMapper.plan(buildJsonObject { put("rulesVersion", "old") }) }.isFailure)
    }

    @Test
    fun eachDraftBecomesExactlyOneBackendEdit() {
        val before = savedPlan()
        // The expectation below shows the result has stop 102, the second stop of day index 0,
        // with status "backup".
        val backup = Trip40Rules.status(before, 0, "102", false)
        val content = Trip40CommitPlanner.request(api, before, backup, session, "放进备选")
        // A status change becomes a PUT of the whole day's content, addressed by day id 11 rather
        // than by index.
        assertEquals("PUT" to "app/trip-plans/v4/7/days/11/content", content.method to content.path)
        assertEquals("backup", content.body.obj("data").rows("stops")[1].jsonObject.text("status"))
        val renamed = Trip40CommitPlanner.request(api, before, before.copy(name = "新名字"), session, "改名")
        assertEquals("UPDATE_PLAN", renamed.body.obj("data").text("operation"))
        val custom = Trip40Stop("amap:x", "茶馆", 104.2, 30.6, "custom", gcj02 = true)
        // Day index 1 maps to dayId "12", and the custom stop's longitude goes out as the string
        // "104.2".
        val added = Trip40CommitPlanner.request(api, before, Trip40Rules.add(before, 1, custom, atEnd = true), session, "加点")
        assertEquals(listOf("CREATE_CUSTOM_STOP", "12", "104.2"), listOf("operation", "dayId", "longitude").map { added.body.obj("data").text(it) })
        // A status change plus a rename are two kinds of change, so the planner refuses to build a
        // request for them.
        val mixed = runCatching { Trip40CommitPlanner.request(api, before, backup.copy(name = "新名字"), session, "x") }.exceptionOrNull()
        assertEquals("MIXED_DRAFT_CHANGES", (mixed as Trip40Fault).reason)
        // An imported official day and a new day of the user's own can't go in one official-days edit.
        val imported = Trip40Day(sourceDayId = "31", sourceContentVersion = "1", officialOrderVersion = "1")
        val withOwnDay = runCatching { Trip40CommitPlanner.request(api, before, before.copy(days = before.days + imported + Trip40Day(free = true)), session, "x") }
        assertEquals("MIXED_DRAFT_CHANGES", (withOwnDay.exceptionOrNull() as Trip40Fault).reason)
        // A single free day appended alone is accepted and sent as an INSERT_FREE operation.
        val freeDay = Trip40CommitPlanner.request(api, before, before.copy(days = before.days + Trip40Day(free = true)), session, "已在最后加一天")
        assertEquals("INSERT_FREE", freeDay.body.obj("data").text("operationKind"))
    }

    @Test
    fun draftReviewAsksOnlyWhereBothSidesChanged() {
        val base = savedPlan()
        val local = base.copy(name = "本机名")
        val latest = base.copy(remark = "云端备注", version = "4")
        // The local side renamed and the cloud side changed the remark. Neither touched the
        // other's field, so the merge keeps both.
        val clean = Trip40DraftReconciler.review(base, local, latest)
        assertEquals("本机名" to "云端备注", clean.target?.name to clean.target?.remark)
        val clash = Trip40DraftReconciler.review(base, local, latest.copy(name = "云端名"))
        // Both sides changed the name, so there is no target until a choice is made. The map entry
        // "name" to true then picks the local name.
        assertNull(clash.target)
        assertTrue(clash.choices.single { it.key == "name" }.conflict)
        assertEquals("本机名", Trip40DraftReconciler.review(base, local, latest.copy(name = "云端名"), mapOf("name" to true)).target?.name)
    }

    @Test
    fun onlyListedRejectionsAreDefinite() {
        // A fault counts as definite only when both its reason is listed and its status is 409.
        // The same reason with 500 fails, and so does an unlisted reason with 409.
        assertTrue(Trip40Fault("REQUEST_ID_CONFLICT", 409).isDefiniteWriteRejection())
        assertTrue(Trip40Fault("REVISION_CONFLICT", 409).isDefiniteWriteRejection())
        assertFalse(Trip40Fault("REVISION_CONFLICT", 500).isDefiniteWriteRejection())
        assertFalse(Trip40Fault("SERVICE_UNAVAILABLE", 409).isDefiniteWriteRejection())
    }
}
