package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content column of the trip plan edit dialog: title, departure date, people and car
// counters, and the remark field.
@Composable
private fun TripPlanEditDialogContent(
    title: MutableState<String>,
    date: MutableState<String>,
    dateLocked: Boolean,
    remark: MutableState<String>,
    peopleCount: MutableIntState,
    carCount: MutableIntState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = title.value,
            onValueChange = { title.value = TripPlanTitlePolicy.limitUserInput(it) },
            label = { Text("标题") },
            singleLine = true,
        )
        TripPlanDatePickerField(
            label = "出发日期 · 可待定",
            value = date.value,
            onValueChange = { date.value = it },
            enabled = !dateLocked,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("人数 ${peopleCount.intValue}")
            Row {
                // People count stays within 1..30. The decrement floors at 1, so the count never
                // reaches zero or goes negative, and the increment caps at 30. A value already
                // outside the range is corrected only when a button is pressed.
                TextButton(onClick = { peopleCount.intValue = (peopleCount.intValue - 1).coerceAtLeast(1) }) { Text("−") }
                TextButton(onClick = { peopleCount.intValue = (peopleCount.intValue + 1).coerceAtMost(30) }) { Text("+") }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("车辆 ${carCount.intValue}")
            Row {
                // Car count follows the same pattern but is capped at 10, giving a range of 1..10.
                TextButton(onClick = { carCount.intValue = (carCount.intValue - 1).coerceAtLeast(1) }) { Text("−") }
                TextButton(onClick = { carCount.intValue = (carCount.intValue + 1).coerceAtMost(10) }) { Text("+") }
            }
        }
        OutlinedTextField(
            value = remark.value,
            onValueChange = { remark.value = it.take(1000) },
            label = { Text("备注") },
            supportingText = { Text("${remark.value.length} / 1000") },
        )
    }
}
