package com.talvedor.lushu.android.features.tripplans

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Writing value schedules recomposition of every scope that read this state.
 */
private fun writeTextState1(state: MutableState<String>, value: String) {
  state.value = value
}

/**
 * intValue stores the primitive directly, avoiding boxing the Int.
 */
private fun writeIntState1(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun writeTextState2(state: MutableState<String>, value: String) {
  state.value = value
}

private fun writeIntState2(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun writeTextState3(state: MutableState<String>, value: String) {
  state.value = value
}

private fun writeDetailTab(state: MutableState<TripPlanDetailTab>, value: TripPlanDetailTab) {
  state.value = value
}

private fun writeIntState(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun writeLongState(state: MutableState<Long>, value: Long) {
  state.value = value
}

private fun writeItemState(state: MutableState<TripPlanItem?>, value: TripPlanItem?) {
  state.value = value
}

private fun writePairState(
    state: MutableState<Pair<TripPlanDayItem, TripPlanStopItem>?>,
    value: Pair<TripPlanDayItem, TripPlanStopItem>?,
) {
  state.value = value
}

/**
 * Reading value inside a composable subscribes that scope, so a later write recomposes it.
 */
private fun readChecklistLoadState(
    state: State<TripPlanLoadState<TripPlanItem>>
): TripPlanLoadState<TripPlanItem> = state.value

private fun readChecklistSyncState(state: State<TripPlanChecklistSyncState>): TripPlanChecklistSyncState = state.value

private fun readChecklistMutationState(state: State<TripPlanMutationState>): TripPlanMutationState = state.value

private fun readDetailLoadState(
    state: State<TripPlanLoadState<TripPlanItem>>
): TripPlanLoadState<TripPlanItem> = state.value

private fun readRouteActionState(state: State<TripPlanRouteActionState>): TripPlanRouteActionState = state.value

private fun readDetailMutationState(state: State<TripPlanMutationState>): TripPlanMutationState = state.value

private fun readPoiCandidatesState(
    state: State<TripPlanLoadState<List<TripPlanPoiCandidate>>>
): TripPlanLoadState<List<TripPlanPoiCandidate>> = state.value

private fun readDetailSyncState(state: State<TripPlanChecklistSyncState>): TripPlanChecklistSyncState = state.value

private fun readQuotaState(state: State<TripPlanQuota?>): TripPlanQuota? = state.value

private fun readDayLegsState(
    state: State<TripPlanDetailViewModel.DayLegs>
): TripPlanDetailViewModel.DayLegs = state.value

// Confirm button of the edit dialog; disabled while a save is in progress.
@Composable
private fun EditConfirmButton(
    saving: Boolean,
    onClick: () -> Unit,
) {
  TextButton(onClick = onClick, enabled = !saving) { Text("保存") }
}

/**
 * Values are read when the save runs, so the callback gets the latest edits rather than those seen
 * at composition. Argument order must match onEditSave: name, note, start, end, color. Reordering
 * two Ints or two Strings would still compile and silently swap fields.
 */
private fun saveEdit(
    onEditSave: (String, String, Int, Int, String) -> Unit,
    editName: MutableState<String>,
    editNote: MutableState<String>,
    editStartH: MutableIntState,
    editEndH: MutableIntState,
    editColor: MutableState<String>,
) =
    onEditSave(
        readTextState1(editName),
        readTextState2(editNote),
        readIntState1(editStartH),
        readIntState2(editEndH),
        readTextState3(editColor),
    )
