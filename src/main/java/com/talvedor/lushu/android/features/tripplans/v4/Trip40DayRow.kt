/*
 * Renders one day of a lazy list as a clickable rounded card. invoke gets the list scope and an
 * index, casts the item at that index to Trip40Day, and hands it to Trip40DayCard with the shared
 * road, session, sync, issues and plan values. A tap writes the caller's selection, mode and
 * backup MutableStates, so any other composable reading them recomposes.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

class Trip40DayRow(
    private val items: List<*>,
    private val selectedState: MutableState<Int>,
    private val modeState: MutableState<String>,
    private val backupOpenState: MutableState<Boolean>,
    private val road: Trip40RoadState,
    private val server: Trip40LiveSession?,
    private val sync: Trip40SyncState,
    private val issues: List<Trip40Issue>,
    private val planState: MutableState<Trip40Plan>,
    private val localDraftState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An entry that is not a Trip40Day throws ClassCastException, and an index outside items
        // throws.
        val day = items[index] as Trip40Day
        // Keyed on selectedState and index, so recomposition reuses the lambda and a new one is
        // built only when either changes.
        val onClick = remember(selectedState, index) {
            {
                // selectedState holds the list position of the day.
                selectedState.value = index
                modeState.value = "day"
                // Every day tap leaves backupOpenState false, whatever it was before.
                backupOpenState.value = false
            }
        }
        // The tag carries the index, so index 3 gives "trip40_day_3".
        Surface(
            onClick = onClick,
            modifier = Modifier.testTag("trip40_day_$index"),
            shape = RoundedCornerShape(12.dp),
            color = TripCard,
        ) {
            Trip40DayCard(
                i = index,
                day = day,
                road = road,
                session = server,
                sync = sync,
                issues = issues,
                planState = planState,
                localDraftState = localDraftState,
            )
        }
    }
}
