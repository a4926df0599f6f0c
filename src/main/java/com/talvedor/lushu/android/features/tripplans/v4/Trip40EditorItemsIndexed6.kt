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

/**
 * Draws one day row per index. Every element of items must be a Trip40Day.
 */
class Trip40EditorItemsIndexed6(
    private val items: List<*>,
    private val selectedState: MutableState<Int>,
    private val modeState: MutableState<String>,
    private val backupOpenState: MutableState<Boolean>,
    private val road: Trip40RoadState,
    private val server: Trip40LiveSession,
    private val sync: Trip40SyncState,
    private val issues: List<Trip40Issue>,
    private val planState: MutableState<TripPlanCardDTO>,
    private val localDraftState: MutableState<Trip40LocalEditDraft?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val day = items[index] as Trip40Day
        // Keyed on index because the handler stores the position, not the day.
        val onClick = remember(selectedState, index) {
            {
                // selectedState holds the list position, while the road check below matches on
                // day.dayNumber.
                selectedState.value = index
                modeState.value = "day"
                // Any day tap also closes the backup panel.
                backupOpenState.value = false
            }
        }
        Surface(
            onClick = onClick,
            modifier = Modifier.testTag("trip40_day_$index"),
            shape = RoundedCornerShape(12.dp),
            color = tripCard,
        ) {
            dayRow(
                index = index,
                day = day,
                issue = dayIssue(issues, day),
                hasRoadIssue = road.issueDayNumbers.contains(day.dayNumber),
                odometer = server.odometerLive(day),
                server = server,
                sync = sync,
                planState = planState,
                localDraftState = localDraftState,
            )
        }
    }
}
