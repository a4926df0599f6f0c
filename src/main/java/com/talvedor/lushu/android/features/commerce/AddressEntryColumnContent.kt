/*
 * Renders one saved address inside a column padded by 16dp. The title joins the receiver name,
 * phone and, for the default entry, a default marker. Below it sit the region label and the
 * address detail, then the action buttons. Select and set-default call the controller. Edit also
 * sets caller-owned state. Delete only stores the entry in that state. Every button is off when
 * enabled is false.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Card body for one saved address: summary lines plus select/edit/default/delete actions.
@Composable
private fun ColumnScope.AddressEntryColumnContent(
    entry: CommerceAddressEntry,
    selecting: Boolean,
    controller: CommerceController,
    onSelected: () -> Unit,
    enabled: Boolean,
    state: State<CommerceUiState>,
    validationAttempted: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    deleting: MutableState<CommerceAddressEntry?>,
) {
    Column(
        modifier =
            Modifier
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val address = entry.address
        Text(
            text = buildString {
                append(address.receiverName)
                append("  ")
                append(address.receiverPhone)
                // Added only for the default entry; other titles end at the phone number.
                if (entry.defaultAddress) append(" · 默认")
            },
            style = MaterialTheme.typography.titleMedium,
        )
        Text("${address.regionLabel()}\n${address.addressDetail}")
        // Shown only in selecting mode, and also disabled while purchaseFrozen is set, even when
        // enabled is true.
        if (selecting) {
            Button(
                onClick = {
                    controller.selectShipping(
                        address,
                    )
                    onSelected()
                },
                enabled = enabled && !state.value.purchaseFrozen,
            ) {
                Text("选用此地址")
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // validationAttempted is reset before editing is set, so each edit opens with that
            // flag false.
            TextButton(
                onClick = {
                    controller.editAddress(entry)
                    validationAttempted.value = false
                    editing.value = true
                },
                enabled = enabled,
            ) {
                Text("编辑")
            }
            // Hidden for the entry that is already default.
            if (!entry.defaultAddress) {
                TextButton(
                    onClick = {
                        controller.defaultAddress(entry)
                    },
                    enabled = enabled,
                ) {
                    Text("设为默认")
                }
            }
            // No controller call here: the entry is only stored in deleting, and the delete is
            // left to whoever observes that state.
            TextButton(onClick = { deleting.value = entry }, enabled = enabled) {
                Text("删除")
            }
        }
    }
}
