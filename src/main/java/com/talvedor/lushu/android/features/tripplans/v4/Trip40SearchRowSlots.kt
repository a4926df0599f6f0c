package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// The slots of the search screen's result rows: headline, supporting line and trailing action.

internal fun searchDayHeadline(day: Trip40Day): @Composable () -> Unit = {
    Text(day.title.ifBlank { "官方日程" })
}

internal fun searchDayRouteLine(route: Trip40OfficialRoute): @Composable () -> Unit = {
    Text(route.title, fontSize = 13.sp)
}

/**
 * Opens the day's route with only this day ticked, leaving the search. A locked route opens too,
 * so its days can be looked at before unlocking.
 */
internal fun searchDayLookButton(
    route: Trip40OfficialRoute,
    scope: CoroutineScope,
    source: Trip40Catalog,
    day: Trip40Day,
    locked: MutableState<Trip40OfficialRoute?>,
    queryGeneration: MutableIntState,
    query: MutableState<String>,
    checked: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    expanded: MutableState<Trip40OfficialRoute?>,
    error: MutableState<String?>,
): @Composable () -> Unit = {
    Trip40TextButton(
        onClick = {
            queryGeneration.intValue += 1
            query.value = ""
            checked.value = setOf(day.id)
            inspect(scope, busy, error, source, expanded, locked, route)
        },
        enabled = !busy.value,
        content = lookFirstLabel,
    )
}

internal fun searchSummaryHeadline(summary: Trip40SourceSummary): @Composable () -> Unit = {
    Text(summary.title)
}

internal fun searchSummaryReason(summary: Trip40SourceSummary): @Composable () -> Unit = {
    Text(summary.reason, fontSize = 13.sp)
}

internal fun searchStopHeadline(stop: Trip40Stop): @Composable () -> Unit = {
    Text(stop.name)
}

/** Where the point comes from: its route and day, or the map. */
internal fun searchStopContext(stop: Trip40Stop, results: MutableState<Trip40SearchResults>): @Composable () -> Unit = {
    Text(results.value.context(stop), fontSize = 13.sp)
}
