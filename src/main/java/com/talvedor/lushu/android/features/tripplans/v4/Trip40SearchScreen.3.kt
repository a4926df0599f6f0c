package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlin.ranges.coerceIn

@Composable
internal fun Trip40AddCard(
    plan: Trip40Plan,
    stop: Trip40Stop,
    rawDay: Int?,
    onDismiss: () -> Unit,
    onDayClick: (Int) -> Unit = {},
    onRoute: (String) -> Unit = {},
    checkDuplicate: Boolean = false,
    canAdd: Boolean = true,
    extraContent: (@Composable () -> Unit)? = null,
    onConfirm: (Int, Boolean) -> Unit
) {
    // Keyed on stop.id, so the choice resets for a new stop but not when rawDay alone changes. A
    // given rawDay wins over the nearest day.
    var selectedDay by remember(stop.id) { mutableIntStateOf(rawDay ?: Trip40Rules.nearestDay(plan, stop)) }
    // Clamps a rawDay or nearest day outside the plan, for example 7 on a 5-day plan becomes 4.
    // This throws if plan.days is empty, so the plan needs at least one day.
    val dayIndex = selectedDay.coerceIn(plan.days.indices)
    var showPicker by remember { mutableStateOf(false) }
    var terminal by remember(stop.id) { mutableStateOf(Trip40Rules.terminal(stop)) }
    val duplicateDay = if (stop.official) Trip40Rules.duplicateDay(plan, stop) else null
    val duplicateToday = checkDuplicate && duplicateDay == dayIndex && stop.hotel && stop.status == "backup" && plan.days[dayIndex].stops.any { it.id == stop.id }
    // Only blocks official stops that are not yet on any day.
    val identityPending = stop.official && duplicateDay == null && !Trip40Rules.officialIdentityComplete(plan)
    val canSubmit = !identityPending && canAdd
    // A day is full at 18 planned stops, unless a hotel is added while the day already has tonight's hotel.
    val dayFull = plan.days[dayIndex].planned.size >= 18 && (!stop.hotel || Trip40Rules.tonight(plan, dayIndex) == null)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            when {
                // Branch order matters. A stop already on another day offers a jump to that day
                // (index 2 shows "第 3 天") instead of an add button.
                duplicateDay != null && !duplicateToday -> Trip40TextButton({ onDayClick(duplicateDay) }) { Text("已在第 ${duplicateDay + 1} 天") }
                !duplicateToday && !stop.accessKnown && stop.official -> Trip40TextButton(onClick = {}, enabled = false) { Text(STRINGS.Trip40CheckingUnlockStatus) }
                !duplicateToday && !stop.accessible && stop.official -> Trip40Primary("解锁后可加", { stop.route?.let(onRoute) }, Modifier, stop.route != null, true)
                // Reached even for duplicateToday, so a stop with an invalid coordinate can never
                // be added.
                !stop.coordinateValid -> Trip40TextButton(onClick = {}, enabled = false) { Text(STRINGS.Trip40CoordinateRequired) }
                else -> Trip40Primary(
                    "加到第 ${dayIndex + 1} 天",
                    onClick = { onConfirm(dayIndex, terminal) },
                    modifier = Modifier.testTag("trip40_add_confirm"),
                    enabled = !dayFull && canSubmit
                )
            }
        },
        dismissButton = { Trip40TextButton(onDismiss) { Text(STRINGS.cancel) } },
        title = { Text(stop.name) },
        text = {
            addCardDialogContent(extraContent, stop, rawDay, plan, dayIndex, terminal, !identityPending, dayFull, showPicker) { showPicker = it }
        }
    )
    if (showPicker) {
        Trip40DayPicker(plan, "加到哪一天", dayIndex, { showPicker = false }) {
            selectedDay = it
            showPicker = false
        }
    }
}
