/*
 * Loads one page of route sources after a cursor and merges it into the route list, keeping rows
 * unique by routeId. Results, errors and the busy reset apply only while generation still equals
 * queryGeneration, so a newer query's state is left alone.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

internal suspend fun loadRouteSources(
    api: Trip40Api,
    query: String,
    after: String,
    generation: Int,
    busy: MutableState<Boolean>,
    queryGeneration: MutableIntState,
    mode: MutableState<String>,
    routeRows: MutableState<List<JsonObject>>,
    routeCursor: MutableState<String?>,
    moreRoutes: MutableState<Boolean>,
    error: MutableState<String?>
) {
    busy.value = true
    try {
        val rows = api.sources("ROUTE", query, after)
        // Results of a superseded query are dropped
        if (generation == queryGeneration.intValue && mode.value == "routes") {
            val merged = (routeRows.value + rows).distinctBy { it.text("routeId") }
            routeRows.value = merged
            // An empty page keeps the old cursor.
            routeCursor.value = rows.lastOrNull()?.text("routeId") ?: routeCursor.value
            // Exactly 50 rows means another page may exist.
            moreRoutes.value = rows.size == 50
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        if (generation == queryGeneration.intValue) error.value = cause.trip40Message()
    } finally {
        // A stale load leaves busy to the newer one.
        if (generation == queryGeneration.intValue) busy.value = false
    }
}
