// Part of the backend stand-in: the v4 trip editor's calls (app/trip-plans/v4/...). It edits the same
// in-memory plans as TripPlans.kt under revisions, edit sessions, request-id receipts and undo/redo.
// Real-road routing and order comparison need a routing service that isn't served: official days
// keep their guide distances, other days answer "routing provider unavailable".
package com.talvedor.lushu.backend

import com.talvedor.lushu.backend.BackendServer.on
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object Trip40 {
    const val RULES = "trip4-20261024-v1"
    private const val DAY_POINT_LIMIT = 30
    val sessions = mutableMapOf<String, Long>()
    val receipts = mutableMapOf<String, Pair<String, JsonObject>>()
    val undo = mutableMapOf<Long, MutableList<String>>()
    val redo = mutableMapOf<Long, MutableList<String>>()
    val routingCalls = mutableMapOf<String, Int>()

    fun reset() { sessions.clear(); receipts.clear(); undo.clear(); redo.clear(); routingCalls.clear() }

    fun fault(reason: String, http: Int, msg: String) = Fail(http, msg, http, obj("reason" to reason))

    fun sha(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    fun contentVersion(r: SeedRoute, d: Int) = sha("content:${r.id}:$d:${Guides.version(r)}:${r.days[d - 1].description}")
    fun orderVersion(r: SeedRoute, d: Int) = sha("order:${r.id}:$d:${r.days[d - 1].pois}")
    fun poiVersion(p: SeedPoi) = sha("poi:${p.id}:${p.title}:${p.description}")

    fun sourceRow(u: User, r: SeedRoute, d: Int) = obj(
        "routeId" to r.id.toString(), "sourceRouteId" to r.id.toString(), "sourceRouteTitle" to r.title,
        "sourceDayId" to "journey:${Guides.journeyId(r, d)}", "sourceDayTitle" to r.days[d - 1].title, "title" to r.days[d - 1].title,
        "officialDayNumber" to d.toString(), "metadataState" to "AVAILABLE", "hasFullAccess" to Guides.hasAccess(u, r),
        "sourceContentVersion" to contentVersion(r, d), "importedContentVersion" to contentVersion(r, d),
        "officialOrderVersion" to orderVersion(r, d), "canAdd" to Guides.dayOpen(u, r, d), "coverImage" to obj("url" to Guides.cover(r)),
    )

    fun point(u: User, p: SeedPoi, r: SeedRoute, d: Int) = JsonObject(sourceRow(u, r, d) + obj(
        "officialPoiId" to p.id.toString(), "title" to p.title, "longitude" to p.lng, "latitude" to p.lat, "coordinateSystem" to "GCJ02",
        "poiType" to p.type, "sourceContentVersion" to poiVersion(p), "description" to p.description,
    ))

    fun sourceDay(id: String?): Pair<SeedRoute, Int> =
        id?.removePrefix("journey:")?.toIntOrNull()?.let { runCatching { Guides.byJourney(it) }.getOrNull() }?.takeIf { it.second > 0 }
            ?: throw fault("SOURCE_UNAVAILABLE", 404, "来源日程不存在")

    fun preview(u: User, r: SeedRoute, days: List<Int>): JsonObject {
        days.forEach { if (!Guides.dayOpen(u, r, it)) throw fault("SOURCE_ACCESS_DENIED", 403, "解锁后可使用这段官方行程") }
        return obj(
            "routeId" to r.id.toString(), "previewVersion" to sha("preview:${r.id}:$days:${Guides.version(r)}"),
            "route" to obj("sourceRouteTitle" to r.title), "normalization" to emptyList<Any>(),
            "sources" to days.map { obj("sourceDayId" to "journey:${Guides.journeyId(r, it)}", "expectedContentVersion" to contentVersion(r, it), "expectedOrderVersion" to orderVersion(r, it)) },
            "days" to days.map { d ->
                obj("clientDayKey" to "d$d", "source" to sourceRow(u, r, d), "officialPoints" to Guides.dayPois(r, d).map { point(u, it, r, d) },
                    "metrics" to obj("distanceMeters" to Guides.dayMetres(r, d), "durationSeconds" to r.days[d - 1].hours * 3600))
            },
            "targetStructure" to obj("days" to days.map { d ->
                obj("clientDayKey" to "d$d", "title" to r.days[d - 1].title, "freeDay" to false, "stayAgain" to false,
                    "sourceDayIds" to listOf("journey:${Guides.journeyId(r, d)}"),
                    "stops" to r.days[d - 1].pois.map { obj("officialPoiId" to it.toString(), "status" to "planned") })
            }),
        )
    }

    private fun source(day: PDay) = day.sourceJourneyId?.let { Guides.byJourney(it) }

    fun stopJson(u: User, s: PStop): JsonObject {
        val p = s.officialPoiId?.let { State.pois[it] }
        val src = s.sourceJourneyId?.let { Guides.byJourney(it) }
        return obj(
            "id" to s.id.toString(), "title" to s.title, "longitude" to s.lng, "latitude" to s.lat, "gcjLongitude" to s.lng, "gcjLatitude" to s.lat,
            "poiType" to s.poiType, "stopStatus" to s.status, "officialPoiId" to s.officialPoiId?.toString(), "amapPoiId" to s.amapPoiId,
            "sourceType" to s.sourceType, "description" to s.description, "userNote" to s.userNote, "stayMinutes" to s.stayMinutes,
            "contentAccess" to (p != null && Plans.visiblePoi(u, p) != null), "navigationEnabled" to if (s.navigationEnabled) 1 else 0,
            "source" to obj("sourceRouteId" to s.sourceRouteId?.toString(), "sourceDayId" to s.sourceJourneyId?.let { "journey:$it" },
                "sourceContentVersion" to p?.let(::poiVersion), "officialOrderVersion" to src?.let { (r, d) -> orderVersion(r, d) }),
        )
    }

    fun planJson(u: User, plan: Plan) = obj(
        "rulesVersion" to RULES, "planId" to plan.id.toString(), "revision" to plan.revision.toString(), "name" to plan.name,
        "startDate" to plan.startDate, "remark" to plan.remark, "originType" to plan.originType,
        "quota" to obj("maxDays" to Plans.maxDays(u, plan.originType)),
        "days" to plan.days.map { day ->
            val src = source(day)
            obj(
                "dayId" to day.id.toString(), "title" to day.title, "freeDay" to day.freeDay, "stayAgain" to day.stayAgain,
                "note" to day.note, "startTime" to day.startTime, "originStopId" to null, "returnStopId" to null,
                "effectiveLodgingStopId" to day.stops.lastOrNull { it.status == "planned" && it.poiType == "03" }?.id?.toString(),
                "source" to obj("sourceDayId" to day.sourceJourneyId?.let { "journey:$it" }, "sourceContentVersion" to src?.let { (r, d) -> contentVersion(r, d) },
                    "officialOrderVersion" to src?.let { (r, d) -> orderVersion(r, d) }, "guideSources" to emptyList<Any>()),
                "sourceSummaries" to listOfNotNull(src?.let { (r, d) -> sourceRow(u, r, d) }),
                "stops" to day.stops.map { stopJson(u, it) },
            )
        },
    )

    /** An unchanged official day: its planned stops are exactly the guide's stops in the guide's order. */
    fun officialUnchanged(day: PDay): Boolean = source(day)?.let { (r, d) ->
        day.stops.filter { it.status == "planned" }.map { it.officialPoiId } == r.days[d - 1].pois
    } == true

    fun inputHash(plan: Plan, day: PDay) = sha("${plan.id}:${day.id}:" + day.stops.joinToString { "${it.id}/${it.status}/${it.lng},${it.lat}" })

    fun metrics(plan: Plan, day: PDay): JsonObject {
        val official = officialUnchanged(day)
        val planned = day.stops.filter { it.status == "planned" && it.lat != null }
        val metres = if (official) source(day)!!.let { (r, d) -> Guides.dayMetres(r, d).toDouble() }
            else planned.zipWithNext { a, b -> metres(listOf(a.lng!!, a.lat!!), listOf(b.lng!!, b.lat!!)) * 1.3 }.sum()
        return obj(
            "status" to "READY", "estimated" to !official, "distanceMeters" to Math.round(metres).toDouble(),
            "durationSeconds" to if (official) source(day)!!.let { (r, d) -> r.days[d - 1].hours * 3600 } else Math.round(metres / 60_000 * 3600).toDouble(),
            "distanceSource" to if (official) "OFFICIAL_KML" else "STRAIGHT_LINE_ESTIMATE", "durationSource" to if (official) "OFFICIAL_GUIDE" else "ESTIMATE",
            "connection" to obj("distanceMeters" to 0.0, "durationSeconds" to 0.0), "inputHash" to inputHash(plan, day),
            "planId" to plan.id.toString(), "dayId" to day.id.toString(), "revisionAtCapture" to plan.revision.toString(),
            "officialContentVersion" to source(day)?.let { (r, d) -> contentVersion(r, d) },
        )
    }

    fun undoState(planId: Long) = obj(
        "undoAvailable" to undo[planId].orEmpty().isNotEmpty(), "redoAvailable" to redo[planId].orEmpty().isNotEmpty(),
        "undoExpiresAt" to null, "redoExpiresAt" to null,
    )

    private fun saved(plan: Plan) = BackendServer.json.encodeToString(Plan.serializer(), plan)

    /** Puts a saved state of [plan] back in its place under [revision]. */
    private fun restore(plan: Plan, text: String, revision: Long) {
        val old = BackendServer.json.decodeFromString(Plan.serializer(), text)
        Plans.all[Plans.all.indexOf(plan)] = Plan(old.id, old.userId, old.name, old.startDate, old.endDate, old.remark, old.peopleCount,
            old.carCount, old.originType, old.routeId, old.days, old.checklist, revision, old.createdAt, now(), old.requestId)
    }

    private fun receipt(plan: Plan, requestId: String, clientDayIds: Map<String, String> = emptyMap()) = obj(
        "planId" to plan.id.toString(), "revision" to plan.revision.toString(), "requestId" to requestId, "state" to "COMMITTED",
        "undo" to undoState(plan.id), "clientDayIds" to clientDayIds,
    )

    /** Runs a write once per request id: a replay with the same body gets the first receipt again. */
    fun once(key: String, call: Call, write: () -> JsonObject): JsonObject {
        val body = call.body.toString()
        receipts[key]?.let { (sent, done) -> if (sent == body) return done else throw fault("REQUEST_ID_CONFLICT", 409, "请求编号已用于另一次操作") }
        if (call.int("contractVersion") != 4 || call.str("rulesVersion") != RULES) throw fault("RULES_VERSION_UNSUPPORTED", 422, "请更新 App 后再编辑行程")
        return write().also { receipts[key] = body to it }
    }

    /** An edit under the plan's revision and an open edit session; it can be undone. */
    fun edit(call: Call, recordUndo: Boolean = true, apply: (User, Plan, JsonObject) -> Map<String, String>): JsonObject {
        val u = user(call)
        val plan = plan(call)
        val requestId = call.need("requestId")
        return once("${plan.id}:$requestId", call) {
            if (call.str("expectedRevision") != plan.revision.toString()) throw fault("REVISION_CONFLICT", 409, "行程已在别处修改，请刷新")
            if (sessions[call.str("editSessionId")] != plan.id) throw fault("EDIT_SESSION_EXPIRED", 410, "编辑已超时，请重新打开行程")
            val before = saved(plan)
            // A refused edit leaves the plan as it was.
            val ids = try { apply(u, plan, call.body["data"] as? JsonObject ?: JsonObject(emptyMap())) } catch (f: Fail) { restore(plan, before, plan.revision); throw f }
            if (recordUndo) { undo.getOrPut(plan.id) { mutableListOf() } += before; redo.remove(plan.id) }
            val current = Plans.all.first { it.id == plan.id }
            if (current === plan) Plans.touch(plan, *plan.days.toTypedArray())
            receipt(current, requestId, ids)
        }
    }

    /** Undo (or redo): the plan goes back to the state saved before the last edit (or forward again). */
    fun step(plan: Plan, back: Boolean) {
        val (from, to) = if (back) undo to redo else redo to undo
        val text = from[plan.id]?.removeLastOrNull() ?: throw fault("UNDO_UNAVAILABLE", 409, "没有可以撤销或恢复的操作")
        to.getOrPut(plan.id) { mutableListOf() } += saved(plan)
        restore(plan, text, plan.revision + 1)
    }

    fun user(call: Call): User = call.user ?: throw fault("LOGIN_REQUIRED", 401, "请先登录")
    fun plan(call: Call): Plan = user(call).let { u -> Plans.all.firstOrNull { it.id == call.pathLong("id") && it.userId == u.id } } ?: throw fault("PLAN_NOT_FOUND", 404, "行程不存在")

    fun day(plan: Plan, id: String?) = plan.days.firstOrNull { it.id.toString() == id } ?: throw fault("DAY_NOT_FOUND", 404, "这一天已不在行程里")

    fun insert(u: User, plan: Plan, day: PDay, stop: PStop, data: JsonObject) {
        if (day.stops.count { it.status == "planned" } >= DAY_POINT_LIMIT) throw fault("DAY_POINT_LIMIT", 422, "这一天的地点已达上限")
        data["replaceLodgingStopId"].text()?.let { id -> (day.stops.firstOrNull { it.id.toString() == id } ?: throw fault("INVALID_LODGING_REPLACEMENT", 422, "要替换的住宿不在这一天")).status = "backup" }
        val before = data["insertBeforeStopId"].text()?.let { id -> day.stops.indexOfFirst { it.id.toString() == id }.takeIf { it >= 0 } ?: throw fault("STOP_NOT_FOUND", 404, "插入位置已变化") }
        day.stops.add(before ?: day.stops.size, stop)
        if (day.freeDay && stop.status == "planned") throw fault("FREE_DAY_HAS_PLANNED_STOPS", 422, "自由活动日不安排地点")
    }

    fun checkQuota(u: User, plan: Plan, days: Int) {
        if (plan.originType == "BLANK" && days > Plans.maxDays(u, "BLANK")) throw fault("BLANK_DAY_QUOTA", 422, "空白行程最多 ${Plans.maxDays(u, "BLANK")} 天")
    }
}

private fun JsonElement?.objects(): List<JsonObject> = (this as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
private fun JsonElement?.strings(): List<String> = (this as? JsonArray)?.mapNotNull { it.text() }.orEmpty()
private fun JsonElement?.flag(): Boolean = this.text() == "true"

fun registerTrip40() {
    val v4 = "app/trip-plans/v4"
    on("GET", "$v4/capabilities") { call ->
        val u = Trip40.user(call)
        obj("contractVersion" to 4, "rulesVersion" to Trip40.RULES, "blankQuota" to obj("maxDays" to Plans.maxDays(u, "BLANK")),
            "features" to obj("routing" to true, "metricsRevision" to true, "atomicNewStopPlacement" to true, "emptyDayTitle" to true, "comparison" to false))
    }
    on("POST", "$v4/blank") { call ->
        val u = Trip40.user(call)
        Trip40.once("create:${u.id}:${call.need("requestId")}", call) {
            val days = call.int("initialDays") ?: 1
            if (days !in 1..Plans.maxDays(u, "BLANK")) throw Trip40.fault("BLANK_DAY_QUOTA", 422, "空白行程最多 ${Plans.maxDays(u, "BLANK")} 天")
            val plan = Plans.create(u, call.str("planName"), "BLANK", null, Plans.blankDays(days), call.str("startDate"), null, call.str("requestId"))
            obj("planId" to plan.id.toString(), "revision" to plan.revision.toString(), "requestId" to call.str("requestId"), "state" to "COMMITTED", "undo" to Trip40.undoState(plan.id))
        }
    }
    on("POST", "$v4/from-route") { call ->
        val u = Trip40.user(call)
        Trip40.once("create:${u.id}:${call.need("requestId")}", call) {
            val r = Guides.route(call.int("routeId"))
            if (!Guides.hasAccess(u, r)) throw Trip40.fault("SOURCE_ACCESS_DENIED", 403, "解锁后可使用这条线路")
            val target = (call.body["targetStructure"] as? JsonObject)?.get("days").objects()
            val ids = mutableMapOf<String, String>()
            val days = if (target.isEmpty()) Plans.routeDays(u, r) else {
                val current = Trip40.preview(u, r, (1..r.days.size).toList())["previewVersion"].text()
                if (call.str("previewVersion") != current) throw Trip40.fault("SOURCE_VERSION_CONFLICT", 409, "官方行程已更新，请重新预览")
                target.map { d ->
                    val journey = d["sourceDayIds"].strings().firstOrNull()?.let { Trip40.sourceDay(it) }
                    PDay(State.id(), d["title"].text().orEmpty(), freeDay = d["freeDay"].flag(), stayAgain = d["stayAgain"].flag(),
                        sourceJourneyId = journey?.let { (jr, jd) -> Guides.journeyId(jr, jd) },
                        stops = d["stops"].objects().map { s ->
                            val p = State.pois[s["officialPoiId"].text()?.toLongOrNull()]?.takeIf { it in Guides.routePois(r) }
                                ?: throw Trip40.fault("INVALID_TARGET_STRUCTURE", 422, "行程里有不属于这条线路的地点")
                            Plans.officialStop(p, s["status"].text() ?: "planned", r, journey?.let { (jr, jd) -> Guides.journeyId(jr, jd) })
                        }.toMutableList()).also { ids[d["clientDayKey"].text().orEmpty()] = it.id.toString() }
                }
            }
            val plan = Plans.create(u, call.str("planName"), "ROUTE", r, days, call.str("startDate"), null, call.str("requestId"))
            obj("planId" to plan.id.toString(), "revision" to plan.revision.toString(), "requestId" to call.str("requestId"), "state" to "COMMITTED",
                "undo" to Trip40.undoState(plan.id), "clientDayIds" to ids)
        }
    }
    on("GET", "$v4/{id}") { call ->
        Trip40.planJson(Trip40.user(call), Trip40.plan(call))
    }
    on("POST", "$v4/{id}/edit-sessions") { call ->
        val plan = Trip40.plan(call)
        val id = UUID.randomUUID().toString()
        Trip40.sessions[id] = plan.id
        obj("editSessionId" to id, "revision" to plan.revision.toString())
    }
    on("GET", "$v4/{id}/edit-sessions/{session}") { call ->
        val plan = Trip40.plan(call)
        if (Trip40.sessions[call.path("session")] != plan.id) throw Trip40.fault("EDIT_SESSION_EXPIRED", 410, "编辑已超时")
        Trip40.undoState(plan.id)
    }
    on("DELETE", "$v4/{id}/edit-sessions/{session}") { call ->
        Trip40.plan(call)
        obj("closed" to (Trip40.sessions.remove(call.path("session")) != null))
    }
    on("GET", "$v4/{id}/commands/{key}") { call ->
        val plan = Trip40.plan(call)
        Trip40.receipts["${plan.id}:${call.path("key")}"]?.second ?: Trip40.receipts["create:${plan.userId}:${call.path("key")}"]?.second
            ?: obj("state" to "NOT_COMMITTED", "requestId" to call.path("key"))
    }
    on("POST", "$v4/{id}/commands") { call ->
        Trip40.edit(call) { u, plan, data ->
            when (data["operation"].text()) {
                "UPDATE_PLAN" -> {
                    data["name"].text()?.let { plan.name = it.trim().ifEmpty { throw Trip40.fault("INVALID_REQUEST", 400, "请填写行程名称") } }
                    data["remark"].text()?.let { plan.remark = it }
                    plan.startDate = if (data["clearStartDate"].flag()) null else data["startDate"].text() ?: plan.startDate
                }
                "CREATE_CUSTOM_STOP" -> {
                    val day = Trip40.day(plan, data["dayId"].text())
                    val stop = PStop(State.id(), data["title"].text()?.trim()?.takeIf { it.isNotEmpty() } ?: throw Trip40.fault("INVALID_REQUEST", 400, "请填写地点名称"),
                        data["longitude"].text()?.toDoubleOrNull(), data["latitude"].text()?.toDoubleOrNull(), data["poiType"].text() ?: "01",
                        data["status"].text() ?: "planned", "custom_point", navigationEnabled = data["navigationEnabled"].text() != "false")
                    Trip40.insert(u, plan, day, stop, data)
                }
                else -> throw Trip40.fault("INVALID_REQUEST", 400, "不支持的操作")
            }
            emptyMap()
        }
    }
    on("POST", "$v4/{id}/official-stops") { call ->
        Trip40.edit(call) { u, plan, data ->
            val day = Trip40.day(plan, data["dayId"].text())
            val p = State.pois[data["officialPoiId"].text()?.toLongOrNull()] ?: throw Trip40.fault("SOURCE_UNAVAILABLE", 404, "官方地点不存在")
            val (r, d) = Plans.visiblePoi(u, p) ?: throw Trip40.fault("SOURCE_ACCESS_DENIED", 403, "解锁后可添加这个官方地点")
            if (data["expectedSourceContentVersion"].text() != Trip40.poiVersion(p)) throw Trip40.fault("SOURCE_VERSION_CONFLICT", 409, "官方地点资料已更新，请刷新")
            Trip40.insert(u, plan, day, Plans.officialStop(p, data["status"].text() ?: "planned", r, Guides.journeyId(r, d)), data)
            emptyMap()
        }
    }
    on("POST", "$v4/{id}/official-days") { call ->
        Trip40.edit(call) { u, plan, data ->
            val placement = data["placement"] as? JsonObject ?: JsonObject(emptyMap())
            val added = data["sources"].objects().map { s ->
                val (r, d) = Trip40.sourceDay(s["sourceDayId"].text())
                if (!Guides.dayOpen(u, r, d)) throw Trip40.fault("SOURCE_ACCESS_DENIED", 403, "解锁后可使用这段官方行程")
                if (s["expectedContentVersion"].text() != Trip40.contentVersion(r, d) || s["expectedOrderVersion"].text() != Trip40.orderVersion(r, d)) {
                    throw Trip40.fault("SOURCE_VERSION_CONFLICT", 409, "官方行程已更新，请刷新")
                }
                PDay(State.id(), r.days[d - 1].title, sourceJourneyId = Guides.journeyId(r, d),
                    stops = Guides.dayPois(r, d).map { Plans.officialStop(it, "planned", r, Guides.journeyId(r, d)) }.toMutableList())
            }
            if (placement["replaceInitialBlankDay"].flag()) {
                if (plan.days.size != 1 || plan.days[0].stops.isNotEmpty()) throw Trip40.fault("NOT_INITIAL_BLANK_DAY", 409, "只能替换最初的空白一天")
                plan.days.clear()
            }
            val after = placement["afterDayId"].text()?.let { id -> plan.days.indexOfFirst { it.id.toString() == id }.takeIf { it >= 0 } ?: throw Trip40.fault("DAY_NOT_FOUND", 404, "插入位置已变化") }
            plan.days.addAll(after?.plus(1) ?: 0, added)
            Trip40.checkQuota(u, plan, plan.days.size)
            emptyMap()
        }
    }
    on("PUT", "$v4/{id}/days/{day}/content") { call ->
        Trip40.edit(call) { _, plan, data ->
            val day = Trip40.day(plan, call.path("day"))
            val fields = data["day"] as? JsonObject ?: JsonObject(emptyMap())
            fields["title"].text()?.let { day.title = it }
            day.freeDay = fields["freeDay"].flag(); day.stayAgain = fields["stayAgain"].flag()
            fields["note"].text()?.let { day.note = it }
            fields["startTime"].text()?.let { day.startTime = it }
            val removed = data["removeStopIds"].strings().toSet()
            day.stops.removeAll { it.id.toString() in removed }
            data["stops"].objects().forEach { s ->
                val stop = day.stops.firstOrNull { it.id.toString() == s["stopId"].text() } ?: throw Trip40.fault("STOP_NOT_FOUND", 404, "地点已不在这一天")
                s["status"].text()?.let { stop.status = it }
                s["userNote"].text()?.let { stop.userNote = it }
                s["stayMinutes"].text()?.toIntOrNull()?.let { stop.stayMinutes = it }
            }
            if (day.freeDay && day.stops.any { it.status == "planned" }) throw Trip40.fault("FREE_DAY_HAS_PLANNED_STOPS", 422, "自由活动日不安排地点")
            emptyMap()
        }
    }
    on("POST", "$v4/{id}/structure/apply") { call ->
        Trip40.edit(call) { u, plan, data ->
            val stops = plan.days.flatMap { it.stops }.associateBy { it.id.toString() }
            val ids = mutableMapOf<String, String>()
            val target = data["days"].objects().map { d ->
                val day = d["dayId"].text()?.let { Trip40.day(plan, it) } ?: PDay(State.id(), "").also { ids[d["clientDayKey"].text().orEmpty()] = it.id.toString() }
                day.title = d["title"].text().orEmpty(); day.freeDay = d["freeDay"].flag(); day.stayAgain = d["stayAgain"].flag()
                day.stops.clear()
                d["stopRefs"].objects().forEach { ref ->
                    day.stops += (stops[ref["stopId"].text()] ?: throw Trip40.fault("STOP_NOT_FOUND", 404, "地点已不在行程里")).also { it.status = ref["status"].text() ?: it.status }
                }
                day
            }
            val kept = target.flatMap { d -> d.stops.map { it.id.toString() } }
            val dropped = data["removedStopIds"].strings().toSet()
            if (kept.size != kept.toSet().size || stops.keys.any { it !in kept && it !in dropped } ||
                plan.days.any { d -> d !in target && d.id.toString() !in data["removedDayIds"].strings() }
            ) throw Trip40.fault("INVALID_TARGET_STRUCTURE", 422, "行程结构有变化，请刷新后再调整")
            if (target.isEmpty()) throw Trip40.fault("INVALID_TARGET_STRUCTURE", 422, "行程至少保留一天")
            Trip40.checkQuota(u, plan, target.size)
            plan.days.clear(); plan.days.addAll(target)
            ids
        }
    }
    for (step in listOf("undo", "redo")) {
        on("POST", "$v4/{id}/$step") { call -> Trip40.edit(call, recordUndo = false) { _, plan, _ -> Trip40.step(plan, step == "undo"); emptyMap() } }
    }
    on("GET", "$v4/official-sources") { call ->
        val u = Trip40.user(call)
        val keyword = call.str("keyword").orEmpty().trim()
        val cursor = call.str("cursor")?.toLongOrNull() ?: 0
        val routeId = call.int("routeId")
        val rows: List<Pair<Long, JsonObject>> = when (call.str("kind")) {
            "ROUTE" -> State.seed.routes.filter { Guides.matches(it, keyword) }.map { r ->
                r.id.toLong() to obj("routeId" to r.id.toString(), "sourceRouteId" to r.id.toString(), "sourceRouteTitle" to r.title,
                    "hasFullAccess" to Guides.hasAccess(u, r), "coverImage" to obj("url" to Guides.cover(r)))
            }
            "DAY" -> State.seed.routes.filter { routeId == null || it.id == routeId }.flatMap { r ->
                (1..r.days.size).filter { keyword.isEmpty() || r.days[it - 1].title.contains(keyword) || r.title.contains(keyword) }
                    .map { d -> Guides.journeyId(r, d).toLong() to Trip40.sourceRow(u, r, d) }
            }
            "POI" -> State.seed.pois.filter { keyword.isNotEmpty() && it.title.contains(keyword, true) }.mapNotNull { p ->
                val (r, d) = Guides.placesOf(p.id).firstOrNull() ?: return@mapNotNull null
                p.id to Trip40.point(u, p, r, d)
            }
            else -> throw Trip40.fault("INVALID_REQUEST", 400, "来源类型不正确")
        }
        rows.sortedBy { it.first }.filter { it.first > cursor }.take(50).map { it.second }
    }
    on("GET", "$v4/official-routes/{id}/preview") { call ->
        val r = Guides.route(call.pathInt("id"))
        Trip40.preview(Trip40.user(call), r, (1..r.days.size).toList())
    }
    on("GET", "$v4/official-days/{id}/preview") { call ->
        val (r, d) = Trip40.sourceDay(call.path("id"))
        Trip40.preview(Trip40.user(call), r, listOf(d))
    }
    on("GET", "$v4/official-pois/{id}/preview") { call ->
        val u = Trip40.user(call)
        val p = State.pois[call.pathLong("id")] ?: throw Trip40.fault("SOURCE_UNAVAILABLE", 404, "官方地点不存在")
        val (r, d) = Plans.visiblePoi(u, p) ?: throw Trip40.fault("SOURCE_ACCESS_DENIED", 403, "解锁后可查看这个官方地点")
        Trip40.point(u, p, r, d)
    }
    on("GET", "$v4/{id}/stops/{stop}/official-content") { call ->
        val u = Trip40.user(call)
        val stop = Trip40.plan(call).days.flatMap { it.stops }.firstOrNull { it.id.toString() == call.path("stop") } ?: throw Trip40.fault("STOP_NOT_FOUND", 404, "地点已不在行程里")
        val p = stop.officialPoiId?.let { State.pois[it] } ?: throw Trip40.fault("SOURCE_UNAVAILABLE", 404, "这个地点没有官方资料")
        val open = Plans.visiblePoi(u, p) != null
        obj("officialPoiId" to p.id.toString(), "title" to p.title, "contentAccess" to open, "description" to if (open) p.description else null)
    }
    on("GET", "$v4/{id}/days/{day}/official-guides") { call ->
        val u = Trip40.user(call)
        val day = Trip40.day(Trip40.plan(call), call.path("day"))
        (listOfNotNull(day.sourceJourneyId) + day.stops.mapNotNull { it.sourceJourneyId }).distinct().map { Guides.byJourney(it) }.map { (r, d) ->
            val open = Guides.dayOpen(u, r, d)
            JsonObject(Trip40.sourceRow(u, r, d) + obj("contentAccess" to open, "description" to if (open) r.days[d - 1].description else "",
                "guideSections" to if (open) listOf(obj("text" to r.days[d - 1].description)) else emptyList()))
        }
    }
    on("GET", "$v4/{id}/days/{day}/metrics") { call ->
        val plan = Trip40.plan(call)
        Trip40.metrics(plan, Trip40.day(plan, call.path("day")))
    }
    on("GET", "$v4/{id}/routing-policy") { call ->
        val u = Trip40.user(call)
        Trip40.plan(call)
        obj("enabled" to true, "userRemainingDailyCalls" to (50 - (Trip40.routingCalls["${u.id}:${today()}"] ?: 0)).coerceAtLeast(0),
            "batchDayLimit" to 5, "forceCooldownSeconds" to 60)
    }
    on("POST", "$v4/{id}/routes/calculate") { call ->
        val u = Trip40.user(call)
        val plan = Trip40.plan(call)
        if (call.str("expectedRevision") != plan.revision.toString()) throw Trip40.fault("REVISION_CONFLICT", 409, "行程已在别处修改，请刷新")
        val used = Trip40.routingCalls.merge("${u.id}:${today()}", 1, Int::plus)!!
        val wanted = call.body["dayIds"].strings().ifEmpty { plan.days.map { it.id.toString() } }
        obj("requestId" to call.str("requestId"), "remainingDayIds" to emptyList<String>(), "results" to wanted.map { id ->
            val day = Trip40.day(plan, id)
            val planned = day.stops.count { it.status == "planned" && it.navigationEnabled }
            val base = mapOf("dayId" to j(id), "revisionAtCapture" to j(plan.revision.toString()), "inputHash" to j(Trip40.inputHash(plan, day)))
            JsonObject(base + when {
                used > 50 -> obj("routeState" to "FAILED", "reason" to "RATE_LIMITED")
                Trip40.officialUnchanged(day) -> obj("routeState" to "READY", "metrics" to Trip40.metrics(plan, day))
                day.freeDay && planned < 2 -> obj("routeState" to "NOT_REQUIRED")
                planned < 2 -> obj("routeState" to "FAILED", "reason" to "INSUFFICIENT_POINTS")
                else -> obj("routeState" to "FAILED", "reason" to "ROUTING_PROVIDER_UNAVAILABLE")
            })
        })
    }
    on("GET", "$v4/{id}/days/{day}/route/compare-policy") { call ->
        Trip40.plan(call)
        obj("contractVersion" to 1, "supported" to true, "candidateCount" to 2, "maxProviderDispatches" to 4, "enabled" to false)
    }
    on("POST", "$v4/{id}/days/{day}/route/compare") { call ->
        Trip40.plan(call)
        throw Trip40.fault("COMPARISON_DISABLED", 409, "实际道路比较暂未启用")
    }
}
