package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

// Edit dialog for a trip plan; the fields are kept in state remembered per plan id.
@Composable
private fun TripPlanEditDialog(
    item: TripPlanItem,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String, Int, Int, String) -> Unit
) {
    // Keyed on item.id, so opening a different plan resets every field, while the same plan keeps
    // unsaved edits across recompositions even if the item's other values change.
    var planName by remember(item.id) { mutableStateOf(item.planName) }
    var startDate by remember(item.id) { mutableStateOf(item.startDate) }
    // A missing count starts at 1; carCount below uses the same default.
    var peopleCount by remember(item.id) { mutableIntStateOf(item.peopleCount ?: 1) }
    var carCount by remember(item.id) { mutableIntStateOf(item.carCount ?: 1) }
    var remark by remember(item.id) { mutableStateOf(item.remark) }
    // The dialog cannot be dismissed while a save is in progress.
    val dismiss = {
        if (!isSaving) {
            // Reached only when no save is running, so back presses and outside taps are ignored
            // during a save, matching the disabled cancel button.
            onDismiss()
        }
    }
    // Saving trims the three text fields but passes the counts unchanged, in the order name, start
    // date, people, cars, remark.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("编辑计划") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Spacing.md)
            ) {
                // Every input is disabled while isSaving, so values cannot change mid-save.
                OutlinedTextField(
                    value = planName,
                    onValueChange = { planName = it },
                    singleLine = true,
                    label = { Text("计划名称") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSaving
                )
                DateTextField(
                    label = "开始时间",
                    value = startDate,
                    onChange = { startDate = it },
                    enabled = !isSaving,
                    modifier = Modifier.fillMaxWidth()
                )
                // weight(1f) on both fields splits the row evenly between the people and car
                // counts.
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
                    NumericCountField(
                        label = "人数",
                        value = peopleCount,
                        onChange = { peopleCount = it },
                        modifier = Modifier.weight(1f),
                        enabled = !isSaving
                    )
                    NumericCountField(
                        label = "车数",
                        value = carCount,
                        onChange = { carCount = it },
                        modifier = Modifier.weight(1f),
                        enabled = !isSaving
                    )
                }
                // The remark shows 2 to 5 lines, and the column scrolls if the dialog outgrows the
                // screen.
                OutlinedTextField(
                    value = remark,
                    onValueChange = { remark = it },
                    label = { Text("备注") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSaving,
                    minLines = 2,
                    maxLines = 5
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        planName.trim(),
                        startDate.trim(),
                        peopleCount,
                        carCount,
                        remark.trim()
                    )
                },
                enabled = !isSaving
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isSaving) { Text("取消") } }
    )
}
