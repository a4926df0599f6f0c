/*
 * Fetches official routes after a cursor and appends them to the shown list, changing shared state
 * only while the caller's generation still equals the current one.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun loadMoreTrip40Routes(
    source: Trip40Catalog,
    cursor: String,
    generation: Int,
    busy: MutableState<Boolean>,
    queryGeneration: MutableIntState,
    query: MutableState<String>,
    routes: MutableState<List<Trip40OfficialRoute>>,
    moreRoutes: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        val page = source.routesAfter("", cursor)
        // Results are dropped when a newer query has started or a search text was entered meanwhile.
        if (generation == queryGeneration.intValue && query.value.isBlank()) {
            routes.value = (routes.value + page).distinctBy { it.id }
            // Exactly 50 results means more may follow, while 37 results sets it to false.
            moreRoutes.value = page.size == 50
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as an error.
        throw e
    } catch (e: Exception) {
        if (generation == queryGeneration.intValue) error.value = e.trip40Message()
    } finally {
        // A newer generation owns busy, so a stale load leaves it set.
        if (generation == queryGeneration.intValue) busy.value = false
    }
}
