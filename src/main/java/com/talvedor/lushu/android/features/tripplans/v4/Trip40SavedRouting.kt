/*
 * Tracks real road routing for an already-saved trip plan and publishes routes, failures, progress
 * and messages through one StateFlow. saved() compares the new plan with the previous one day by
 * day through signature(), keeps results for unchanged or validly restored days, and starts
 * background work for the changed eligible days. start() runs one coroutine that fetches the
 * routing policy, sends batches to the API and merges each parsed response into state. A
 * generation counter and a plan compatibility check stop superseded runs from writing. An Intent
 * is kept while an outcome is unsettled, so that networkRecovered() and retry() resend the same
 * request body, and retryAt throttles both of them.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

/**
 * Owns later automatic route work for already-saved plans.  Identical saved revisions never
 * automatically repeat; explicit retry remains possible.
 */
class Trip40SavedRouting(
    private val api: Trip40Api,
    private val scope: CoroutineScope,
    private val online: () -> Boolean = { true },
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private val _state = MutableStateFlow(Trip40SavedRoadState())
    val state: StateFlow<Trip40SavedRoadState> = _state

    // The single routing coroutine. saved(), start() and close() bump generation, so a running
    // coroutine whose captured run no longer matches stops writing state.
    private var job: Job? = null
    private var generation = 0L
    private var closed = false
    private var enabled = false
    private var saved: Trip40Plan? = null
    // The last sent request whose outcome is not settled. While it is set, a retry resends its
    // body instead of building a new one.
    private var unknown: Intent? = null
    // Time in ms from now() before which retry() and networkRecovered() start nothing.
    private var retryAt = 0L
    // Drive totals recorded before stops were added to a day, keyed by day id, used once to build
    // a delta notice.
    private var additionBaseline: Map<String, Trip40Drive> = emptyMap()
    private var deferredDays: Set<String> = emptySet()

    /** Called after a plan has been saved; `restored` routes are reused while they still match the plan. */
    fun saved(plan: Trip40Plan, capable: Boolean, restored: Trip40SavedRoadState? = null) {
        require(plan.planId != null && plan.version != null)
        if (closed) return
        val oldPlan = saved
        val oldEnabled = enabled
        enabled = capable
        // Restored routes count only when routing is capable and the snapshot has the same plan id
        // and revision. Each route also needs an eligible day, a non-estimated finite non-negative
        // drive and at least two points, with the first value within ±90 and the second within
        // ±180. Its navigation must equal the segments rebuilt from the current stops, using the
        // same 18 limit as eligible().
        val restoredRoutes = if (capable && restored != null && restored.planId == plan.planId && restored.revision == plan.version)
            restored.routes.filter { (dayId, result) ->
                val index = plan.days.indexOfFirst { it.id == dayId }
                index >= 0 && dayId in eligible(plan) && !result.drive.estimated &&
                    result.drive.km.isFinite() && result.drive.minutes.isFinite() &&
                    result.drive.km >= 0 && result.drive.minutes >= 0 && result.polyline.size >= 2 &&
                    result.polyline.all { it.size == 2 && it[0].isFinite() && it[1].isFinite() && it[0] in -90.0..90.0 && it[1] in -180.0..180.0 } &&
                    result.navigation == Trip40Navigation.segments(points(plan, index), 18)
            } else emptyMap()
        // Nothing to do when the same plan and capability arrive again with nothing restored.
        if (oldPlan == plan && oldEnabled == capable && restoredRoutes.isEmpty()) return
        saved = plan
        // A day counts as changed if routing has just been enabled, there was no earlier plan, the
        // day is new, or its signature differs. Example: old days A and B, new days A, B and C
        // with B's stops moved, gives {B, C}.
        val changed = plan.days.indices.filter { index ->
            val old = oldPlan?.days?.indexOfFirst { it.id == plan.days[index].id } ?: -1
            if (!((!oldEnabled && capable) || oldPlan == null || old < 0) && signature(oldPlan, old) == signature(plan, index)) false else true
        }.map { plan.days[it].id }.toSet()
        val ids = plan.days.map { it.id }.toSet()
        // Fast path when no day changed and the day set is the same. Only the revision, the
        // restored routes and the failure contexts are updated, and the generation is not bumped,
        // so a running job may continue.
        if (oldPlan != null && changed.isEmpty() && oldPlan.days.map { it.id }.toSet() == ids && capable) {
            _state.value = _state.value.copy(
                revision = plan.version,
                routes = _state.value.routes + restoredRoutes,
                failureContexts = _state.value.failureContexts.filterValues { it.revision == plan.version },
            )
            return
        }
        // The generation is bumped and the old job cancelled before state is rebuilt, so the old
        // job cannot write afterwards.
        generation += 1
        job?.cancel()
        unknown = null
        // A baseline is recorded only for changed days that existed before, already have a real
        // drive, and gained a stop id absent from the old planned list.
        additionBaseline = changed.mapNotNull { dayId ->
            val old = oldPlan?.days?.find { it.id == dayId } ?: return@mapNotNull null
            val current = plan.days.first { it.id == dayId }
            val before = _state.value.real[dayId] ?: return@mapNotNull null
            if (current.planned.any { after -> old.planned.none { it.id == after.id } }) dayId to before else null
        }.toMap()
        // Routes survive only while capable, for days that still exist and are unchanged, plus the
        // restored ones. Fields not named here take the constructor's defaults.
        _state.value = Trip40SavedRoadState(
            revision = plan.version,
            routes = _state.value.routes.filterKeys { capable && it in ids && it !in changed } + restoredRoutes,
            failures = _state.value.failures.filterKeys { it in ids && it !in changed && it !in restoredRoutes },
            failureContexts = _state.value.failureContexts.filterValues { it.revision == plan.version && it.dayId in ids && it.dayId !in changed && it.dayId !in restoredRoutes },
        )
        val expected = eligible(plan)
        deferredDays = (expected intersect changed) - restoredRoutes.keys
        if (!capable) {
            _state.value = _state.value.copy(
                message = "真实算路暂未启用，距离时长按来源显示",
            )
            return
        }
        // initial is true only on the first save or when routing was newly enabled, and only when
        // nothing was restored.
        if (deferredDays.isNotEmpty()) start(plan, deferredDays, initial = (oldPlan == null || !oldEnabled) && restoredRoutes.isEmpty(), force = false)
    }

    fun networkRecovered() {
        if (closed || !enabled || job?.isActive == true || !online() || now() < retryAt) return
        // Whenever an unsettled intent exists, the function returns here. The intent is resent if
        // it still fits the saved plan, so offline failures wait until it is resolved.
        unknown?.let { intent -> if (compatible(intent.plan, saved)) start(intent.plan, intent.ids, intent.initial, force = false, original = intent.body) ; return }
        val plan = saved ?: return
        // Only days that failed while offline are calculated again.
        val offline = _state.value.failures.filterValues { it == "offline" }.keys
        if (offline.isNotEmpty()) start(plan, offline, initial = false, force = false)
    }

    fun retry(dayId: String? = null) {
        val plan = saved ?: return
        if (closed || !enabled || job?.isActive == true) return
        if (now() < retryAt) {
            _state.value = _state.value.copy(message = "请稍后再试，避免重复计算")
            return
        }
        unknown?.let { start(it.plan, it.ids, it.initial, force = false, original = it.body); return }
        // A named day is used only if it is eligible, and null means all eligible days. Example:
        // retry("X") for an ineligible X gives an empty set, so nothing starts.
        val ids = dayId?.let { setOf(it) }?.intersect(eligible(plan)) ?: eligible(plan)
        if (ids.isNotEmpty()) start(plan, ids, initial = false, force = true)
    }

    private fun start(plan: Trip40Plan, ids: Set<String>, initial: Boolean, force: Boolean, original: JsonObject? = null) {
        // Each run claims a new generation. current() then fails for every older run.
        val run = ++generation
        val previous = job
        previous?.cancel()
        _state.value = _state.value.copy(
            computing = ids,
            message = null,
            busy = true,
            failureContexts = _state.value.failureContexts - ids,
        )
        job = scope.launch {
            // Waiting for the cancelled job means its finally block finishes before this run
            // writes. That block does nothing, because its generation is stale.
            previous?.join()
            try {
                // When offline, the days are recorded as "offline" failures, which
                // networkRecovered() picks up later.
                if (!online()) {
                    if (current(run, plan)) {
                        _state.value = _state.value.copy(
                            failures = _state.value.failures + ids.associateWith { "offline" },
                            message = "现在没有网络，联网后会计算已保存的路线",
                        )
                    }
                    return@launch
                }
                var isInitial = true
                var work = ids
                while (work.isNotEmpty() && current(run, plan)) {
                    val planId = requireNotNull(plan.planId)
                    // The policy is fetched again for every batch, so switching routing off, the
                    // quota and the batch size take effect between batches.
                    val policy = Trip40RoutingPolicy.parse(api.routingPolicy(planId))
                    if (!current(run, plan)) return@launch
                    if (!policy.enabled) {
                        _state.value = _state.value.copy(
                            message = "真实算路暂未启用，距离时长按来源显示",
                        )
                        break
                    }
                    // An exhausted quota stops the loop, except on the first pass when an original
                    // body is being resent.
                    if (policy.remaining == 0 && (!isInitial || original == null)) {
                        _state.value = _state.value.copy(
                            message = "今天的算路次数已用完，行程已保存",
                        )
                        break
                    }
                    val batch = work.take(policy.batchLimit).toSet()
                    // On an initial first pass the day set is sent as null rather than the batch.
                    val body = if (isInitial && original != null) original else api.routeBody(requireNotNull(plan.version), force, if (isInitial && initial) null else batch)
                    val intent = Intent(plan, body, if (isInitial && initial) ids else batch, initial && isInitial)
                    // The intent is stored before the call, so a thrown error or an unclear result
                    // can still be resent.
                    unknown = intent
                    if (force) retryAt = now() + policy.cooldownSeconds * 1_000L
                    val root = api.calculateRoutes(planId, body)
                    if (!current(run, plan)) return@launch
                    val response = Trip40RouteResponse.parse(plan, body, root, intent.ids, intent.initial)
                    unknown = if ("inprogress" in response.failures.values) intent else null
                    val additionNotes = response.routes.mapNotNull { (day, result) ->
                        val before = additionBaseline[day] ?: return@mapNotNull null
                        deltaNotice(plan.days.indexOfFirst { it.id == day } + 1, before, result.drive)
                    }
                    // Finished days leave the baseline, so each delta notice appears once.
                    additionBaseline = additionBaseline - response.finished
                    _state.value = _state.value.copy(
                        routes = (_state.value.routes - response.failures.keys) + response.routes,
                        failures = (_state.value.failures - response.finished) + response.failures,
                        failureContexts = (_state.value.failureContexts - response.finished) +
                            response.failureContexts.filterValues { it.revision == saved?.version },
                        computing = _state.value.computing - response.finished,
                        message = response.message,
                        unknown = unknown != null,
                        notice = additionNotes.takeIf(List<String>::isNotEmpty)?.joinToString("；"),
                    )
                    // Transient failure kinds push the next retry at least 60 s into the future.
                    if (response.failures.values.any { it in setOf("limited", "provider", "unknown", "inprogress") }) retryAt = maxOf(retryAt, now() + 60_000)
                    // Example: work {A, B, C}, batch limit 2, batch {A, B} and nothing remaining
                    // give {C}. On an initial first pass, only the server's remaining set is kept.
                    work = if (isInitial && initial) response.remaining else (work - batch) + response.remaining
                    // With no finished day and work still remaining, the loop stops instead of
                    // repeating the same batch.
                    if (response.finished.isEmpty() && response.remaining.isNotEmpty()) {
                        _state.value = _state.value.copy(
                            message = "部分日期尚未计算，请稍后重试",
                        )
                        break
                    }
                    if (response.failures.values.any { it in setOf("limited", "provider", "unknown", "inprogress") }) break
                    isInitial = false
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (current(run, plan)) {
                    val fault = error as? Trip40Fault
                    val hadUnknown = unknown != null
                    // Only days still marked computing are charged with the error.
                    val pending = ids intersect _state.value.computing
                    // A failure context is kept only if the fault names a pending day and matches
                    // the saved revision.
                    val failure = fault?.routingFailure
                        ?.let { routingFailure ->
                            routingFailure.text("dayId")
                                ?.takeIf { it in pending }
                                ?.let { dayId -> Trip40RoutingFailure.parse(routingFailure, plan, dayId) }
                        }
                        ?.takeIf { it.revision == saved?.version }
                    val definitive = fault?.reason in setOf("REVISION_CONFLICT", "ROUTING_DISABLED", "ROUTING_UNAVAILABLE", "LOGIN_REQUIRED", "ACCOUNT_CHANGED", "INVALID_REQUEST", "RULES_VERSION_UNSUPPORTED", "INVALID_ROUTING_COORDINATE")
                    if (definitive) unknown = null
                    // Example: retryAfter 120 gives now + 120000 ms. A missing or smaller value
                    // still waits 60 s.
                    retryAt = maxOf(retryAt, now() + maxOf(fault?.retryAfter ?: 0, 60) * 1_000L)
                    _state.value = _state.value.copy(
                        unknown = unknown != null,
                        failureContexts = (_state.value.failureContexts - pending) + listOfNotNull(failure).associateBy(Trip40RoutingFailure::dayId),
                        failures = _state.value.failures + pending.associateWith { if (hadUnknown && !definitive) "unknown" else "unavailable" },
                        message = when {
                            fault?.reason == "REVISION_CONFLICT" -> "行程已更新，请重新读取云端后计算"
                            unknown != null -> "计算结果待确认，请稍后重试原次计算"
                            else -> "暂时无法计算路线，行程已保存"
                        },
                    )
                }
            } finally {
                // A superseded run leaves computing and busy alone, because the newer run owns
                // them.
                if (current(run, plan)) _state.value = _state.value.copy(computing = emptySet(), busy = false)
            }
        }
    }

    private data class Intent(val plan: Trip40Plan, val body: JsonObject, val ids: Set<String>, val initial: Boolean)

    // Plan versions are not compared, so saving a new revision with identical day signatures keeps
    // a running job valid.
    private fun current(run: Long, plan: Trip40Plan) = !closed && generation == run && compatible(plan, saved)
    private fun compatible(left: Trip40Plan, right: Trip40Plan?) = right != null && left.planId == right.planId &&
        left.days.map { it.id } == right.days.map { it.id } &&
        left.days.indices.all { signature(left, it) == signature(right, it) }

    // Closing cannot be undone. Afterwards saved() returns early and current() fails for every
    // run.
    fun close() {
        closed = true
        generation += 1
        job?.cancel()
        unknown = null
        saved = null
        additionBaseline = emptyMap()
        _state.value = Trip40SavedRoadState()
    }

    companion object {
        /**
         * The signature is a list compared by equality. Any change to the free flag, either
         * version, or a routed stop's id, coordinates, gcj02 or validity marks the day as changed.
         */
        fun signature(plan: Trip40Plan, index: Int): Any {
            val day = plan.days[index]
            return listOf(day.free, day.sourceContentVersion, day.officialOrderVersion, points(plan, index).map { listOf(it.id, it.lng, it.lat, it.gcj02, it.coordinateValid) })
        }

        /**
         * The origin stop, when one exists, comes first, then the route stops, keeping only
         * navigation-enabled ones. A day with no planned stops yields an empty list.
         */
        fun points(plan: Trip40Plan, index: Int): List<Trip40Stop> =
            if (plan.days[index].planned.isEmpty()) emptyList()
            else (listOfNotNull(Trip40Rules.origin(plan, index)?.second) + Trip40Rules.routeStops(plan, index)).filter(Trip40Stop::navigationEnabled)

        /**
         * A day is eligible when all its planned stops allow navigation, it has at most 18 of
         * them, and at least two valid route points.
         */
        fun eligible(plan: Trip40Plan): Set<String> = plan.days.indices.filter { index ->
            val route = points(plan, index)
            val day = plan.days[index]
            day.planned.all(Trip40Stop::navigationEnabled) && day.planned.size <= 18 && route.size >= 2 && route.all(Trip40Stop::coordinateValid)
        }.map { plan.days[it].id }.toSet()

        /**
         * Example: 100 km and 90 min before, 112.7 km and 95 min after, gives 12 km more (toInt
         * truncates) and fmtMinutes(5.0) more. A change under half a minute shows as zero minutes.
         */
        fun deltaNotice(day: Int, before: Trip40Drive, after: Trip40Drive): String {
            require(!before.estimated && !after.estimated)
            val km = after.km - before.km
            val minutes = after.minutes - before.minutes
            val duration = if (Math.abs(minutes) < 0.5) "0 分钟" else Trip40Rules.fmtMinutes(Math.abs(minutes))
            return "按真实道路算，第 $day 天${if (km < 0) "少" else "多"}开 ${Math.abs(km).toInt()} 公里、约${if (minutes < 0) "少" else "多"} $duration"
        }
    }
}
