/*
 * Shared Compose pieces for the commerce screens: a full-width text field, an error card with a
 * retry button and a loading bar driven by CommerceUiState, and Chinese display labels for
 * commerce kinds and charge types.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.components.keepEditorVisible

@Composable
fun CommerceField(label: String, value: String, onChange: (String) -> Unit, enabled: Boolean = true, keyboardType: KeyboardType = KeyboardType.Text, singleLine: Boolean = true, supportingText: String? = null) {
    // A non-null supportingText always shows in error styling. A multi-line field grows to at most
    // 4 lines. The test tag is built from the label, so two fields with the same label share a
    // tag.
    OutlinedTextField(value, onChange, modifier = Modifier.fillMaxWidth().keepEditorVisible().testTag("commerce_field_$label"), enabled = enabled, label = { Text(label) }, supportingText = supportingText?.let { { Text(it) } }, isError = supportingText != null, keyboardOptions = KeyboardOptions(keyboardType = keyboardType), singleLine = singleLine, maxLines = if (singleLine) 1 else 4)
}

@Composable
fun CommerceError(state: CommerceUiState, retry: () -> Unit) {
    state.error?.let { error ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(error, color = MaterialTheme.colorScheme.error)
                // Retry is disabled while busy, loading or paymentBusy is set, so it can't start a
                // second request while one is in flight.
                TextButton(retry, modifier = Modifier.heightIn(min = 44.dp), enabled = !state.busy && !state.loading && !state.paymentBusy) { Text("重试") }
            }
        }
    }
    // The bar depends only on loading, not on error, so it can show under the error card.
    if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
}

internal fun CommerceKind.label() = when (this) {
    CommerceKind.CARD_ACTIVATION -> "卡券办理"
    CommerceKind.PHYSICAL -> "实物配送"
    CommerceKind.RESERVATION_SERVICE -> "预约服务"
}

/**
 * Any charge other than FULL_PRICE, now or added later, is labelled as an intent fee rather than
 * payment for goods.
 */
internal fun CommerceConfiguration.amountLabel() = if (charge == CommerceCharge.FULL_PRICE) "货款" else "意向费"
