/*
 * Shows a stored ISO date as display text in a read-only field and opens a Material 3 date picker
 * when the field is tapped. The picker works in epoch milliseconds, so the date goes in as
 * midnight UTC and comes back out by reading those milliseconds in UTC, which keeps the same
 * calendar day in any device time zone. Confirming writes the chosen day, clearing writes blank,
 * and cancelling or dismissing changes nothing.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.ZoneOffset

/** A read-only date field that opens a date picker; the value is ISO text, blank while undecided. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripPlanDatePickerField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Local to this field; every button closes the dialog by resetting it.
    var picking by remember { mutableStateOf(false) }
    Box(modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = if (value.isBlank()) "" else TripPlanDatePolicy.displayText(value),
            onValueChange = {},
            label = { Text(label) },
            placeholder = { Text("选择日期") },
            readOnly = true,
            enabled = enabled,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // A transparent box laid over the whole field takes the tap that opens the picker, and
        // stops taking it while the field is disabled.
        Box(Modifier.matchParentSize().clickable(enabled = enabled) { picking = true })
    }
    if (!picking) return
    // A blank or unparsable value gives null, so the picker opens with nothing selected;
    // "2024-05-01" becomes 1714521600000.
    val pickerState = rememberDatePickerState(
        initialSelectedDateMillis = TripPlanDatePolicy.parse(value)
            ?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
    )
    DatePickerDialog(
        onDismissRequest = { picking = false },
        confirmButton = {
            TextButton(
                onClick = {
                    pickerState.selectedDateMillis?.let {
                        // Reading in UTC undoes the conversion above: 1714521600000 becomes
                        // "2024-05-01". With no selection, confirming only closes the dialog.
                        onValueChange(Instant.ofEpochMilli(it).atOffset(ZoneOffset.UTC).toLocalDate().toString())
                    }
                    picking = false
                },
            ) { Text("确定") }
        },
        dismissButton = {
            Row {
                // Clear is offered only when a date is already set, and it writes an empty string.
                if (value.isNotBlank()) TextButton(onClick = { onValueChange(""); picking = false }) { Text("清空") }
                TextButton(onClick = { picking = false }) { Text("取消") }
            }
        },
    ) { DatePicker(state = pickerState) }
}
