/*
 * Runs the search panel's actions on a trip plan: picking a stop as the candidate, opening an
 * official route, and ticking days of an official route. Every action reads and writes Compose
 * state holders owned by the caller, through the small accessors at the end. Catalog lookups run
 * in a coroutine on the given scope. Around each lookup, busy is set, cancellation is rethrown,
 * any other exception becomes an error message, and busy is reset in finally.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun selectPoint(
    plan: Trip40Plan,
    lodging: Boolean,
    onDay: (Int) -> Unit,
    scope: CoroutineScope,
    candidateDay: MutableState<Int?>,
    candidate: MutableState<Trip40Stop?>,
    catalog: Trip40Catalog,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    stop: Trip40Stop,
) {
    val owner = Trip40Rules.duplicateDay(plan, stop)
    // An official stop already in the plan jumps to its day, unless a backup hotel
    // on the candidate day is being picked as lodging.
    if (owner != null && stop.official && (!lodging || owner != (readDay(candidateDay) ?: 0) || !stop.hotel || stop.status != "backup")) {
        onDay(owner)
        return
    }
    // Reached when the stop is not official, not yet in the plan, or is the backup hotel on the
    // candidate day. A lodging pick whose id is already on any day becomes the candidate as it
    // stands, without a catalog lookup.
    if (lodging && plan.days.flatMap { it.stops }.any { it.id == stop.id }) {
        writeCandidate(candidate, stop)
        return
    }
    scope.launch {
        // Unlike inspect and checkDay, busy is set inside the coroutine and the old error is not
        // cleared first.
        writeBusy(busy, true)
        try {
            val resolved = catalog.resolve(stop)
            // The hotel check uses the resolved stop, not the tapped one; on failure the candidate
            // keeps its previous value.
            if (lodging && !resolved.hotel) writeError(error, "这个地点不是住宿，请选择官方住宿点")
            else writeCandidate(candidate, resolved)
        } catch (e: CancellationException) {
            // Rethrowing keeps a cancelled scope from being reported to the user as an error.
            throw e
        } catch (e: Exception) {
            // Other failures show the exception's own message text.
            writeError(error, e.trip40Message())
        } finally {
            writeBusy(busy, false)
        }
    }
}


internal fun inspect(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    catalog: Trip40Catalog,
    expanded: MutableState<Trip40OfficialRoute?>,
    locked: MutableState<Trip40OfficialRoute?>,
    route: Trip40OfficialRoute,
) {
    // Busy and error are written before launching, so the loading state shows at once.
    writeBusy(busy, true)
    writeError(error, null)
    scope.launch {
        try {
            val inspected = catalog.route(route.id)
            writeExpandedRoute(expanded, inspected)
            // Expanded always takes the fetched route; locked is only set, never cleared here, so
            // an unlocked route leaves any earlier locked value in place.
            if (!inspected.unlocked) writeLockedRoute(locked, inspected)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // One fixed message is shown whatever the cause.
            writeError(error, "官方行程暂时无法读取，请稍后重试")
        } finally {
            writeBusy(busy, false)
        }
    }
}

/**
 * Ticks or unticks one official day. A route not yet shown is read first, so the ticked day
 * always belongs to the route on screen.
 */
internal fun CoroutineScope.checkDay(
    checked: MutableState<Set<String>>,
    catalog: Trip40Catalog,
    busy: MutableState<Boolean>,
    expanded: MutableState<Trip40OfficialRoute?>,
    error: MutableState<String?>,
    route: Trip40OfficialRoute,
    day: Trip40Day,
) {
    // The route is already on screen, so the day is toggled with no lookup.
    if (readExpandedRoute(expanded)?.id == route.id) {
        val ids = readSelectedIds(checked)
        // Example: ids {"a"} with day "a" gives {}; with day "b" gives {"a", "b"}.
        checked.value = if (day.id in ids) ids - day.id else ids + day.id
        return
    }
    writeBusy(busy, true)
    writeError(error, null)
    launch {
        try {
            writeExpandedRoute(expanded, catalog.route(route.id))
            // The set is read after the fetch, so changes made to it while waiting are kept.
            val ids = readSelectedIds(checked)
            checked.value = if (day.id in ids) ids - day.id else ids + day.id
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            writeError(error, "官方行程暂时无法读取，请稍后重试")
        } finally {
            writeBusy(busy, false)
        }
    }
}

/**
 * These accessors only read or assign the holder's value, with no checks.
 */
fun readResults(state: MutableState<Trip40SearchResults?>): Trip40SearchResults? = state.value

fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun readErrorMessage(state: MutableState<String?>): String? = state.value

private fun writeError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeCandidate(state: MutableState<Trip40Stop?>, value: Trip40Stop?) {
    state.value = value
}

private fun readCandidate(state: MutableState<Trip40Stop?>): Trip40Stop? = state.value

fun readDay(state: MutableState<Int?>): Int? = state.value

private fun readStops(state: MutableState<List<Trip40Stop>>): List<Trip40Stop> = state.value

private fun readExpandedRoute(state: MutableState<Trip40OfficialRoute?>): Trip40OfficialRoute? = state.value

private fun writeExpandedRoute(state: MutableState<Trip40OfficialRoute?>, value: Trip40OfficialRoute?) {
    state.value = value
}

private fun readLockedRoute(state: MutableState<Trip40OfficialRoute?>): Trip40OfficialRoute? = state.value

private fun writeLockedRoute(state: MutableState<Trip40OfficialRoute?>, value: Trip40OfficialRoute?) {
    state.value = value
}

fun readSelectedIds(state: MutableState<Set<String>>): Set<String> = state.value

fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Int-specialised holders are read through intValue instead of value.
 */
private fun readIndex(state: MutableIntState): Int = state.intValue

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

fun readRoutes(state: MutableState<List<Trip40OfficialRoute>?>): List<Trip40OfficialRoute>? = state.value

fun readCount(state: MutableIntState): Int = state.intValue

fun readQuery(state: MutableState<String>): String = state.value

private fun readLodgingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeLodgingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
