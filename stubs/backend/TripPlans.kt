// Part of the backend stand-in: users' trip plans (the app's trip-plans calls and, in Trip40.kt, the
// v4 editor's). Plans live in memory; official stops come from the seed routes the user may see.
// Road routing is a straight-line estimate between stops (no road-routing service is served here).
package com.talvedor.lushu.backend

import com.talvedor.lushu.backend.BackendServer.on
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Keeps each user's trip plans in the in-memory list `Plans.all`, and lets the handlers registered
 * in `registerTripPlans` read and change them. Each handler first finds the plan by id and owner
 * with `owned`, then reaches a day with `day` or a stop with `stop`. Edits to a plan, its days or
 * its stops go through `touch`, which raises `revision` and clears the legs of the days passed to
 * it, marking them stale unless they are still pending. Legs are worked out again only by the two
 * recalculate endpoints, which call `route`. The day-mutations call compares the client's
 * `expectedRevision` with the plan's `revision` and rejects the request when they differ.
 */
@Serializable
class PStop(
    val id: Long, var title: String, var lng: Double?, var lat: Double?, var poiType: String, var status: String,
    var sourceType: String, val officialPoiId: Long? = null, var amapPoiId: String? = null, var address: String = "",
    var description: String = "", var userNote: String = "", var stayMinutes: Int? = null, var navigationEnabled: Boolean = true,
    val sourceRouteId: Int? = null, val sourceJourneyId: Int? = null,
)

@Serializable
class PLeg(val from: Long, val to: Long, val meters: Double, val seconds: Double)

@Serializable
class PDay(
    val id: Long, var title: String, var note: String = "", var startTime: String = "", var freeDay: Boolean = false,
    var stayAgain: Boolean = false, val stops: MutableList<PStop> = mutableListOf(), var routeStatus: String = "pending",
    var legs: List<PLeg> = emptyList(), var failure: String? = null, val sourceJourneyId: Int? = null,
)

@Serializable
class PCheck(val id: Long, var title: String, var category: String, var checked: Boolean = false)

@Serializable
class Plan(
    val id: Long, val userId: Long, var name: String, var startDate: String? = null, var endDate: String? = null,
    var remark: String = "", var peopleCount: Int? = null, var carCount: Int? = null, val originType: String,
    val routeId: Int? = null, val days: MutableList<PDay>, val checklist: MutableList<PCheck>, var revision: Long = 1,
    val createdAt: String, var updatedAt: String, val requestId: String? = null,
)

object Plans {
    val all = mutableListOf<Plan>()

    fun maxDays(u: User, originType: String) = if (originType == "BLANK" && !u.member) 3 else 30

    fun quota(u: User, plan: Plan?): JsonObject {
        val type = plan?.originType ?: "BLANK"
        val max = maxDays(u, type)
        val used = plan?.days?.size ?: 0
        return obj(
            "planType" to type, "tier" to if (u.member) "MEMBER" else "FREE", "quotaApplied" to (type == "BLANK"),
            "maxDays" to max, "usedDays" to used, "remainingDays" to (max - used).coerceAtLeast(0), "canAddDay" to (used < max),
        )
    }

    fun owned(u: User, id: Long?): Plan = all.firstOrNull { it.id == id && it.userId == u.id } ?: throw Fail(23001, "出行计划不存在或已删除")
    fun day(plan: Plan, id: Long?): PDay = plan.days.firstOrNull { it.id == id } ?: throw Fail(23003, "这一天已不在计划里，请刷新")
    fun stop(plan: Plan, id: String?): Pair<PDay, PStop> =
        plan.days.firstNotNullOfOrNull { d -> d.stops.firstOrNull { it.id.toString() == id }?.let { d to it } } ?: throw Fail(23008, "这个地点已不在计划里，请刷新")

    /** Marks a change: the revision moves and the routes of the touched days must be worked out again. */
    fun touch(plan: Plan, vararg days: PDay) {
        plan.revision++
        plan.updatedAt = now()
        days.forEach { it.routeStatus = if (it.routeStatus == "pending") "pending" else "stale"; it.legs = emptyList(); it.failure = null }
    }

    fun officialStop(p: SeedPoi, status: String, r: SeedRoute?, journey: Int?) = PStop(
        State.id(), p.title, p.lng, p.lat, p.type, status, "official_poi", officialPoiId = p.id, description = p.description,
        address = r?.let { "${it.region} · ${it.title}" }.orEmpty(), sourceRouteId = r?.id, sourceJourneyId = journey,
    )

    /** The packing list, worked out from the route: altitude and camping add their own items. */
    fun checklist(r: SeedRoute?): MutableList<PCheck> {
        val items = mutableListOf("证件" to "身份证", "证件" to "驾驶证和行驶证", "车辆" to "检查胎压和备胎", "车辆" to "出发前加满油或充满电", "随身" to "充电宝")
        if (r != null && r.days.any { d -> d.path.any { it[2] > 3000 } }) items += listOf("高原" to "抗高原反应药品", "高原" to "保暖外套")
        if (r != null && Guides.routePois(r).any { it.type == "08" }) items += "装备" to "帐篷与睡袋"
        return items.map { (category, title) -> PCheck(State.id(), title, category) }.toMutableList()
    }

    fun create(u: User, name: String?, originType: String, r: SeedRoute?, days: List<PDay>, start: String?, end: String?, requestId: String?): Plan =
        Plan(
            State.id(), u.id, name?.takeIf { it.isNotBlank() } ?: r?.title ?: "我的出行计划", start, end, originType = originType,
            routeId = r?.id, days = days.toMutableList(), checklist = checklist(r), createdAt = now(), updatedAt = now(), requestId = requestId,
        ).also { all += it }

    fun routeDays(u: User, r: SeedRoute): List<PDay> = Guides.requireRoute(u, r).let {
        (1..r.days.size).map { d ->
            PDay(State.id(), r.days[d - 1].title, sourceJourneyId = Guides.journeyId(r, d),
                stops = Guides.dayPois(r, d).map { officialStop(it, "planned", r, Guides.journeyId(r, d)) }.toMutableList())
        }
    }

    fun blankDays(n: Int) = (1..n).map { PDay(State.id(), "") }

    fun visiblePoi(u: User, p: SeedPoi): Pair<SeedRoute, Int>? = Guides.placesOf(p.id).firstOrNull { (r, d) -> Guides.dayOpen(u, r, d) }

    private fun routable(day: PDay) = day.stops.filter { it.status == "planned" && it.navigationEnabled && it.lat != null && it.lng != null }

    /** Works out a day's route as straight legs between its planned stops (about 1.3x the line, 60 km/h). */
    fun route(day: PDay, order: List<String> = emptyList()) {
        if (order.isNotEmpty()) day.stops.sortBy { s -> order.indexOf(s.id.toString()).let { if (it < 0) Int.MAX_VALUE else it } }
        val points = routable(day)
        if (points.size < 2) {
            day.routeStatus = "failed"; day.legs = emptyList(); day.failure = "至少需要两个可导航的地点才能生成路线"
            return
        }
        day.legs = points.zipWithNext { a, b ->
            val m = metres(listOf(a.lng!!, a.lat!!), listOf(b.lng!!, b.lat!!)) * 1.3
            PLeg(a.id, b.id, Math.round(m).toDouble(), Math.round(m / (60_000.0 / 3600)).toDouble())
        }
        day.routeStatus = "ready"; day.failure = null
    }

    fun stopJson(s: PStop, sort: Int) = obj(
        "stopId" to s.id.toString(), "id" to s.id.toString(), "title" to s.title, "stopStatus" to s.status, "sortOrder" to sort,
        "navigationEnabled" to s.navigationEnabled, "sourceType" to s.sourceType, "amapPoiId" to s.amapPoiId, "address" to s.address,
        "latitude" to s.lat, "longitude" to s.lng, "gcjLatitude" to s.lat, "gcjLongitude" to s.lng, "poiType" to s.poiType,
        "description" to s.description, "userNote" to s.userNote, "stayMinutes" to s.stayMinutes,
        "filePath" to s.officialPoiId?.let { "poi/$it.png" }, "officialPoiId" to s.officialPoiId?.toString(),
    )

    fun dayJson(day: PDay, index: Int) = obj(
        "planDayId" to day.id.toString(), "id" to day.id.toString(), "dayIndex" to index + 1, "dayTitle" to day.title.ifBlank { "第 ${index + 1} 天" },
        "routeStatus" to day.routeStatus, "startTime" to day.startTime, "note" to day.note,
        "stops" to day.stops.mapIndexed { i, s -> stopJson(s, i + 1) },
        "distance" to day.legs.sumOf { it.meters }.takeIf { day.routeStatus == "ready" },
        "duration" to day.legs.sumOf { it.seconds }.takeIf { day.routeStatus == "ready" },
    )

    fun status(plan: Plan) = when {
        plan.days.isNotEmpty() && plan.days.all { it.routeStatus == "ready" } -> "ready"
        plan.days.any { it.routeStatus == "failed" } -> "failed"
        else -> "pending"
    }

    fun summary(u: User, plan: Plan): Map<String, Any?> {
        val route = plan.routeId?.let { State.routes[it] }
        return linkedMapOf(
            "id" to plan.id.toString(), "planId" to plan.id.toString(), "planName" to plan.name, "routeId" to plan.routeId,
            "routeTitle" to (route?.title ?: "空白计划"), "routeCoverImgPath" to route?.let(Guides::cover), "planType" to plan.originType,
            "startDate" to plan.startDate, "endDate" to plan.endDate, "dayCount" to plan.days.size,
            "stopCount" to plan.days.sumOf { d -> d.stops.count { it.status == "planned" } },
            "generatedDayCount" to plan.days.count { it.routeStatus == "ready" }, "routeStatus" to status(plan),
            "peopleCount" to plan.peopleCount, "carCount" to plan.carCount, "remark" to plan.remark,
            "checklistTotal" to plan.checklist.size, "checklistDone" to plan.checklist.count { it.checked },
            "dayMutationRevision" to plan.revision, "capabilities" to obj("dayMutationContractVersion" to 2),
            "access" to route?.let { Guides.access(u, it) }, "updatedAt" to plan.updatedAt,
        )
    }

    fun detail(u: User, plan: Plan) = summary(u, plan) + mapOf(
        "days" to plan.days.mapIndexed { i, d -> dayJson(d, i) },
        "checklist" to plan.checklist.map(::checkJson),
    )

    fun checkJson(c: PCheck) = obj("id" to c.id.toString(), "itemTitle" to c.title, "category" to c.category, "isChecked" to c.checked)

    fun snapshot(plan: Plan) = obj("revision" to plan.revision, "days" to plan.days.mapIndexed { i, d -> dayJson(d, i) })

    /** The source day's path as [longitude, latitude] pairs, the order the app's trip plan reader (TripPlanPolyline) takes. */
    fun officialPath(day: PDay): List<List<Double>> =
        day.sourceJourneyId?.let { runCatching { Guides.byJourney(it) }.getOrNull() }?.let { (r, d) -> r.days[d - 1].path.map { listOf(it[0], it[1]) } }.orEmpty()

    fun userPath(day: PDay): List<List<Double>> =
        if (day.routeStatus != "ready") emptyList() else routable(day).map { listOf(it.lng!!, it.lat!!) }

    fun dayMap(plan: Plan, day: PDay): JsonObject {
        val idx = plan.days.indexOf(day)
        fun group(status: String) = day.stops.filter { it.status == status }.map { stopJson(it, day.stops.indexOf(it) + 1) }
        return obj(
            "day" to obj("id" to day.id.toString(), "dayIndex" to idx + 1, "title" to day.title.ifBlank { "第 ${idx + 1} 天" }, "routeStatus" to day.routeStatus),
            "routeStatus" to day.routeStatus, "officialPolyline" to officialPath(day), "polyline" to userPath(day),
            "stops" to group("planned"), "backupStops" to group("backup"), "skippedStops" to group("skipped"),
            "legs" to day.legs.map { obj("fromStopId" to it.from.toString(), "toStopId" to it.to.toString(), "distance" to it.meters, "duration" to it.seconds) },
            "failure" to day.failure?.let { obj("reason" to it, "reasonCode" to "INSUFFICIENT_POINTS") },
        )
    }

    fun overview(plan: Plan) = obj(
        "plan" to obj("planName" to plan.name, "id" to plan.id.toString()),
        "days" to plan.days.mapIndexed { i, day ->
            val line = userPath(day).ifEmpty { officialPath(day) }
            val planned = day.stops.filter { it.status == "planned" }
            obj(
                "dayId" to day.id.toString(), "dayIndex" to i + 1, "title" to day.title.ifBlank { "第 ${i + 1} 天" }, "routeStatus" to day.routeStatus,
                "polyline" to userPath(day), "centerLng" to line.map { it[0] }.average().takeIf { line.isNotEmpty() },
                "centerLat" to line.map { it[1] }.average().takeIf { line.isNotEmpty() }, "stopCount" to planned.size,
                "effectiveStopCount" to routable(day).size, "distance" to day.legs.sumOf { it.meters }, "duration" to day.legs.sumOf { it.seconds },
                "unroutedStops" to planned.filter { day.routeStatus != "ready" && it.lat != null }.map {
                    obj("stopId" to it.id.toString(), "title" to it.title, "longitude" to it.lng, "latitude" to it.lat,
                        "sortOrder" to day.stops.indexOf(it) + 1, "navigationEnabled" to if (it.navigationEnabled) 1 else 0)
                },
            )
        },
    )

    fun place(day: PDay, stop: PStop, sortOrder: Int?) {
        day.stops.remove(stop)
        day.stops.add(((sortOrder ?: Int.MAX_VALUE) - 1).coerceIn(0, day.stops.size), stop)
    }

    fun statusOf(raw: String?) = when (raw?.lowercase()) { null, "" -> null; "skip" -> "skipped"; "maybe" -> "backup"; "go" -> "planned"; else -> raw.lowercase() }
        ?.also { if (it !in setOf("planned", "backup", "skipped")) throw badRequest("地点状态不正确") }
}

private fun validDate(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }?.also {
    runCatching { java.time.LocalDate.parse(it) }.getOrElse { throw badRequest("日期格式不正确") }
}

fun registerTripPlans() {
    on("GET", "app/trip-plans/poi-search") { call ->
        call.user()
        val keyword = call.need("keyword")
        val here = call.double("longitude")?.let { lng -> call.double("latitude")?.let { lat -> listOf(lng, lat) } }
        val radius = call.double("radius") ?: 5000.0
        val found = State.seed.pois.filter { it.title.contains(keyword, true) || it.description.contains(keyword, true) }
            .map { it to (here?.let { h -> metres(h, listOf(it.lng, it.lat)) }) }.filter { (_, m) -> m == null || m <= radius }
            .sortedBy { it.second ?: 0.0 }
        val size = (call.int("pageSize") ?: 20).coerceIn(1, 20)
        found.drop(((call.int("pageNum") ?: 1) - 1) * size).take(size).map { (p, m) ->
            obj("amapPoiId" to "B0${p.id}", "id" to "B0${p.id}", "title" to p.title, "name" to p.title, "longitude" to p.lng, "latitude" to p.lat,
                "address" to Guides.placesOf(p.id).firstOrNull()?.first?.region.orEmpty(), "typeName" to p.type, "type" to p.type,
                "distance" to m?.let { Math.round(it).toDouble() }, "summary" to p.description)
        }
    }
    on("GET", "app/trip-plans/page") { call ->
        val u = call.user()
        page(Plans.all.filter { it.userId == u.id }.sortedByDescending { it.updatedAt }, call.page(), call.limit()) { Plans.summary(u, it) }
    }
    on("GET", "app/trip-plans/blank-capabilities") { call -> Plans.quota(call.user(), null) }
    on("POST", "app/trip-plans/blank") { call ->
        val u = call.user()
        val requestId = call.str("requestId")
        val replay = Plans.all.firstOrNull { it.userId == u.id && requestId != null && it.requestId == requestId }
        val days = call.int("initialDays") ?: 1
        if (replay == null && days !in 1..Plans.maxDays(u, "BLANK")) throw Fail(23006, "空白计划最多 ${Plans.maxDays(u, "BLANK")} 天")
        val plan = replay ?: Plans.create(u, call.str("planName"), "BLANK", null, Plans.blankDays(days), validDate(call.str("startDate")), validDate(call.str("endDate")), requestId)
        obj("planId" to plan.id.toString(), "replayed" to (replay != null), "plan" to obj("dayCount" to plan.days.size, "quota" to Plans.quota(u, plan)))
    }
    on("POST", "app/trip-plans/from-route") { call ->
        val u = call.user()
        val r = Guides.route(call.int("routeId") ?: call.int("guideId"))
        val plan = Plans.create(u, call.str("planName"), "ROUTE", r, Plans.routeDays(u, r), validDate(call.str("startDate")), null, call.str("requestId"))
        call.int("peopleCount")?.let { plan.peopleCount = it.coerceAtLeast(0) }
        call.int("carCount")?.let { plan.carCount = it.coerceAtLeast(0) }
        call.str("remark")?.let { plan.remark = it.trim() }
        obj("planId" to plan.id.toString(), "id" to plan.id.toString(), "plan" to Plans.detail(u, plan))
    }
    on("GET", "app/trip-plans/{id}") { call -> call.user().let { u -> Plans.detail(u, Plans.owned(u, call.pathLong("id"))) } }
    on("GET", "app/trip-plans/{id}/quota") { call -> call.user().let { u -> Plans.quota(u, Plans.owned(u, call.pathLong("id"))) } }
    on("DELETE", "app/trip-plans/{id}") { call -> call.user().let { u -> Plans.all.remove(Plans.owned(u, call.pathLong("id"))) }; obj("deleted" to true) }
    on("PUT", "app/trip-plans/{id}") { call ->
        val u = call.user()
        val plan = Plans.owned(u, call.pathLong("id"))
        call.str("planName")?.let { plan.name = it.trim().ifEmpty { throw badRequest("请输入计划名称") } }
        if (call.body.containsKey("startDate")) plan.startDate = validDate(call.str("startDate"))
        call.int("peopleCount")?.let { plan.peopleCount = it.coerceAtLeast(0) }
        call.int("carCount")?.let { plan.carCount = it.coerceAtLeast(0) }
        call.str("remark")?.let { plan.remark = it.trim() }
        Plans.touch(plan)
        Plans.detail(u, plan)
    }
    on("GET", "app/trip-plans/{planId}/poi-candidates") { call ->
        val u = call.user()
        val plan = Plans.owned(u, call.pathLong("planId"))
        val keyword = call.str("keyword").orEmpty().trim()
        val inPlan = plan.days.flatMap { d -> d.stops.mapNotNull { it.officialPoiId } }.toSet()
        val route = plan.routeId?.let { State.routes[it] }.takeIf { call.str("scope") != "all" }
        val pool = route?.let(Guides::routePois) ?: State.seed.pois
        val last = plan.days.lastOrNull()?.stops?.lastOrNull { it.lat != null }
        pool.filter { keyword.isEmpty() || it.title.contains(keyword, true) }.mapNotNull { p ->
            val (r, d) = Plans.visiblePoi(u, p) ?: return@mapNotNull null
            obj("officialPoiId" to p.id.toString(), "title" to p.title, "poiType" to p.type, "address" to "${r.region} · ${r.title}",
                "latitude" to p.lat, "longitude" to p.lng, "distance" to last?.let { metres(listOf(it.lng!!, it.lat!!), listOf(p.lng, p.lat)) },
                "originalDayTitle" to r.days[d - 1].title, "isAlreadyInPlan" to (p.id in inPlan))
        }
    }
    on("GET", "app/trip-plans/{planId}/map") { call -> Plans.overview(Plans.owned(call.user(), call.pathLong("planId"))) }
    on("GET", "app/trip-plans/{planId}/days/{dayId}/map") { call ->
        val plan = Plans.owned(call.user(), call.pathLong("planId"))
        Plans.dayMap(plan, Plans.day(plan, call.pathLong("dayId")))
    }
    on("PUT", "app/trip-plans/{planId}/days/{dayId}") { call ->
        val plan = Plans.owned(call.user(), call.pathLong("planId"))
        val day = Plans.day(plan, call.pathLong("dayId"))
        call.str("dayTitle")?.let { day.title = it.trim() }
        call.str("startTime")?.let { day.startTime = it.trim() }
        call.str("note")?.let { day.note = it.trim() }
        call.int("dayIndex")?.let { index -> plan.days.remove(day); plan.days.add((index - 1).coerceIn(0, plan.days.size), day) }
        Plans.touch(plan)
        Plans.dayJson(day, plan.days.indexOf(day))
    }
    on("POST", "app/trip-plans/{planId}/day-mutations") { call ->
        val u = call.user()
        val plan = Plans.owned(u, call.pathLong("planId"))
        if (call.int("expectedRevision")?.toLong() != plan.revision) throw Fail(23002, "计划已变化，请刷新后重试", data = obj("details" to Plans.snapshot(plan)))
        when (call.str("operation")) {
            "INSERT" -> {
                if (plan.days.size >= Plans.maxDays(u, plan.originType)) throw Fail(23006, "已达到这个计划的天数上限")
                val at = (call.int("insertIndex") ?: plan.days.size).coerceIn(0, plan.days.size)
                plan.days.add(at, PDay(State.id(), ""))
            }
            "DELETE" -> {
                val day = Plans.day(plan, call.str("dayId")?.toLongOrNull())
                if (plan.days.size == 1) throw Fail(23004, "计划至少保留一天")
                if (day.stops.isNotEmpty() && call.str("stopDisposition") != "DELETE_STOPS") {
                    throw Fail(23005, "这一天还有地点，确认后一起删除", data = obj("details" to obj("stopCount" to day.stops.size)))
                }
                plan.days.remove(day)
            }
            else -> throw badRequest("不支持的操作")
        }
        Plans.touch(plan)
        Plans.snapshot(plan)
    }
    on("POST", "app/trip-plans/{planId}/days/{dayId}/stops") { call ->
        val plan = Plans.owned(call.user(), call.pathLong("planId"))
        val day = Plans.day(plan, call.pathLong("dayId"))
        val title = call.str("title")?.trim()?.takeIf { it.isNotEmpty() } ?: throw badRequest("请填写地点名称")
        val stop = PStop(
            State.id(), title, call.double("longitude"), call.double("latitude"), call.str("poiType") ?: "99",
            Plans.statusOf(call.str("stopStatus") ?: call.str("status")) ?: "planned", call.str("sourceType") ?: "custom_point",
            amapPoiId = call.str("amapPoiId"), address = call.str("address").orEmpty(), userNote = call.str("userNote").orEmpty(),
            navigationEnabled = call.int("navigationEnabled") != 0 && call.double("latitude") != null,
        )
        Plans.place(day, stop, call.int("sortOrder"))
        Plans.touch(plan, day)
        Plans.stopJson(stop, day.stops.indexOf(stop) + 1)
    }
    on("POST", "app/trip-plans/{planId}/days/{dayId}/stops/from-official") { call ->
        val u = call.user()
        val plan = Plans.owned(u, call.pathLong("planId"))
        val day = Plans.day(plan, call.pathLong("dayId"))
        val p = State.pois[call.str("officialPoiId")?.toLongOrNull()] ?: throw notFound("游玩点")
        val (r, d) = Plans.visiblePoi(u, p) ?: throw noEntitlement()
        if (day.stops.any { it.officialPoiId == p.id }) throw Fail(23009, "这个地点已在当天计划里")
        val stop = Plans.officialStop(p, Plans.statusOf(call.str("stopStatus")) ?: "planned", r, Guides.journeyId(r, d))
        Plans.place(day, stop, call.int("sortOrder"))
        Plans.touch(plan, day)
        Plans.stopJson(stop, day.stops.indexOf(stop) + 1)
    }
    on("PUT", "app/trip-plans/{planId}/days/{dayId}/stops/{stopId}") { call ->
        val plan = Plans.owned(call.user(), call.pathLong("planId"))
        val (day, stop) = Plans.stop(plan, call.path("stopId"))
        call.str("title")?.trim()?.takeIf { it.isNotEmpty() }?.let { stop.title = it }
        Plans.statusOf(call.str("stopStatus"))?.let { stop.status = it }
        call.int("navigationEnabled")?.let { stop.navigationEnabled = it != 0 && stop.lat != null }
        call.str("userNote")?.let { stop.userNote = it.trim() }
        call.int("stayMinutes")?.let { stop.stayMinutes = it.coerceAtLeast(0) }
        call.int("sortOrder")?.let { Plans.place(day, stop, it) }
        Plans.touch(plan, day)
        Plans.stopJson(stop, day.stops.indexOf(stop) + 1)
    }
    on("POST", "app/trip-plans/{planId}/stops/{stopId}/move") { call ->
        val plan = Plans.owned(call.user(), call.pathLong("planId"))
        val (from, stop) = Plans.stop(plan, call.path("stopId"))
        val target = Plans.day(plan, call.str("targetDayId")?.toLongOrNull())
        from.stops.remove(stop)
        Plans.statusOf(call.str("stopStatus"))?.let { stop.status = it }
        Plans.place(target, stop, call.int("sortOrder"))
        Plans.touch(plan, from, target)
        Plans.stopJson(stop, target.stops.indexOf(stop) + 1)
    }
    on("DELETE", "app/trip-plans/{planId}/days/{dayId}/stops/{stopId}") { call ->
        val plan = Plans.owned(call.user(), call.pathLong("planId"))
        val (day, stop) = Plans.stop(plan, call.path("stopId"))
        day.stops.remove(stop)
        Plans.touch(plan, day)
        obj("deleted" to true, "stopId" to stop.id.toString())
    }
    on("GET", "app/trip-plans/{planId}/checklist") { call -> Plans.owned(call.user(), call.pathLong("planId")).checklist.map(Plans::checkJson) }
    on("POST", "app/trip-plans/{planId}/checklist/custom") { call ->
        val plan = Plans.owned(call.user(), call.pathLong("planId"))
        val title = call.str("itemTitle")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 40 } ?: throw badRequest("请填写 1 到 40 个字的清单项")
        PCheck(State.id(), title, call.str("category") ?: "自定义").also { plan.checklist += it }.let(Plans::checkJson)
    }
    on("PATCH", "app/trip-plans/{planId}/checklist/{itemId}") { call ->
        val plan = Plans.owned(call.user(), call.pathLong("planId"))
        val item = plan.checklist.firstOrNull { it.id.toString() == call.path("itemId") } ?: throw notFound("清单项")
        call.str("isChecked")?.let { item.checked = it == "1" || it == "true" }
        call.str("itemTitle")?.trim()?.takeIf { it.isNotEmpty() }?.let { item.title = it }
        Plans.checkJson(item)
    }
    on("POST", "app/trip-plans/{planId}/route/recalculate-all") { call ->
        val plan = Plans.owned(call.user(), call.pathLong("planId"))
        plan.days.forEach { Plans.route(it) }
        obj("routeStatus" to Plans.status(plan), "days" to plan.days.mapIndexed { i, d -> Plans.dayJson(d, i) })
    }
    on("POST", "app/trip-plans/{planId}/days/{dayId}/route/recalculate") { call ->
        val plan = Plans.owned(call.user(), call.pathLong("planId"))
        val day = Plans.day(plan, call.pathLong("dayId"))
        Plans.route(day, (call.body["orderedStopIds"] as? JsonArray)?.mapNotNull { it.text() }.orEmpty())
        Plans.dayMap(plan, day) + mapOf("distance" to j(day.legs.sumOf { it.meters }), "duration" to j(day.legs.sumOf { it.seconds }))
    }
}
