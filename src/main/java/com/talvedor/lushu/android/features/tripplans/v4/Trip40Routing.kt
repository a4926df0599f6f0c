/*
 * Computes real driving routes for each day of a trip plan and publishes them as a Trip40RoadState
 * through a StateFlow. update compares each day with the same-id day of the previous plan, keeps
 * routes for unchanged days, and launches one coroutine per eligible day, with a two-permit
 * semaphore limiting concurrent provider calls. A generation counter, bumped by update and close,
 * makes results from a superseded run write nothing, and the previous job is also cancelled.
 * networkRecovered replays the last plan with force when any offline failure is recorded.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Cancellable, generation-guarded routing controller.
 */
class Trip40Routing(
    private val scope: CoroutineScope,
    internal val provider: Trip40RoadProvider?
) {
    private val _state = MutableStateFlow(Trip40RoadState())
    val state: StateFlow<Trip40RoadState> = _state
    /**
     * Each launched coroutine captures this value and writes state only if it is still unchanged
     * when its request finishes.
     */
    private var generation = 0L
    private var job: Job? = null
    /**
     * The plan from the last update; it is the baseline for finding dirty days and the plan that
     * networkRecovered replays.
     */
    private var prior: Trip40Plan? = null

    /**
     * Reconciles edited days incrementally: unchanged days retain their
     * overlays, dirty days are recalculated with at most two requests at a time.
     */
    fun update(plan: Trip40Plan, force: Boolean = false) {
        val older = prior
        prior = plan
        generation++
        val current = generation
        job?.cancel()
        // A day is dirty when force is set, there is no prior plan, its id is missing from the
        // prior plan, or its signature differs from the same-id day there.
        val dirty = plan.days.indices.filterNot { i ->
            !force && older != null &&
                older.days.indexOfFirst { it.id == plan.days[i].id }.let { idx ->
                    idx >= 0 && signature(older, idx) == signature(plan, i)
                }
        }
        val dirtyDays = dirty.map { plan.days[it].id }.toSet()
        // This holds the ids still present in the new plan, so routes and failures of deleted days
        // are dropped.
        val removed = plan.days.map { it.id }.toSet()
        val retained = _state.value.real.filterKeys { it in removed && it !in dirtyDays }
        val retainedFailures = _state.value.failures.filterKeys { it in removed && it !in dirtyDays }
        // Days with invalid coordinates or more than 18 stops are not routed.
        val eligible = plan.days.indices.mapNotNull { i ->
            val stops = Trip40Rules.routeStops(plan, i)
            // Only real routes are retained, so an unchanged day that had a failure is routed
            // again, and its old failure stays visible until the new result arrives.
            i.takeIf { stops.isNotEmpty() && stops.all { it.coordinateValid } && stops.size <= 18 && !retained.containsKey(plan.days[it].id) }
        }
        // total counts eligible days even when the provider is not ready.
        _state.value = Trip40RoadState(real = retained, failures = retainedFailures, total = eligible.size)
        val routingProvider = provider
        if (routingProvider?.ready != true) return
        _state.value = _state.value.copy(computing = eligible.map { plan.days[it].id }.toSet())
        job = scope.launch {
            val limiter = Semaphore(permits = 2)
            eligible.map { i ->
                launch {
                    // When an origin exists, its second component is placed before the day's route
                    // stops.
                    val stops = listOfNotNull(Trip40Rules.origin(plan, i)?.second) + Trip40Rules.routeStops(plan, i)
                    val result = try {
                        limiter.withPermit { routingProvider.calculate(stops) }
                    } catch (e: CancellationException) {
                        // Rethrowing keeps a cancelled request from being recorded as a failure.
                        throw e
                    } catch (_: Exception) {
                        Trip40RoadResult.Failed
                    }
                    // The check runs after the request, so a coroutine from an older update or
                    // from close changes nothing.
                    if (generation != current) return@launch
                    val dayId = plan.days[i].id
                    val next = _state.value
                    _state.value = when (result) {
                        is Trip40RoadResult.Ready -> next.copy(
                            real = next.real + (dayId to result.drive.copy(estimated = false)),
                            failures = next.failures - dayId,
                            computing = next.computing - dayId
                        )
                        Trip40RoadResult.Offline -> next.copy(failures = next.failures + (dayId to "offline"),
                            computing = next.computing - dayId)
                        Trip40RoadResult.Failed -> next.copy(failures = next.failures + (dayId to "failed"),
                            computing = next.computing - dayId)
                    }
                }
            }.joinAll()
        }
    }

    /**
     * Two days match only when both their origin point and their route stop list are equal.
     */
    private fun signature(plan: Trip40Plan, dayIndex: Int): List<Any?> =
        listOf(
            Trip40Rules.origin(plan, dayIndex)?.second,
            Trip40Rules.routeStops(plan, dayIndex)
        )

    /** Recalculates the last plan when any failure was caused by being offline. */
    fun networkRecovered() {
        val latest = prior ?: return
        // With force, every day is dirty, so no route is retained and all eligible days are
        // requested again.
        if ("offline" in _state.value.failures.values) update(latest, force = true)
    }

    fun close() {
        generation++
        job?.cancel()
        _state.value = Trip40RoadState()
        prior = null
    }
}
