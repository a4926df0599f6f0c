/*
 * Renders the purchase form fields of one lazy-list item, reading the draft and busy flags from
 * uiState and writing every text edit back through controller.editDraft as a copy of the draft.
 * Which fields appear depends on configuration.charge and configuration.kind. In full-price mode,
 * a specification summary is shown instead of a quantity field, and clicking it sets state to
 * true.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CommercePurchaseFields(
    configuration: CommerceConfiguration,
    state: MutableState<Boolean>,
    controller: CommerceController,
    uiState: State<CommerceUiState>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // All fields are disabled while any of the four busy, loading, frozen or payment flags is
        // set.
        val fieldsEnabled = !uiState.value.busy && !uiState.value.loading && !uiState.value.purchaseFrozen && !uiState.value.paymentBusy
        if (configuration.charge == CommerceCharge.FULL_PRICE) {
            // The name is null unless the draft's skuId matches a SKU that is also enabled.
            val selectedSkuName = configuration.skus.firstOrNull { it.skuId == uiState.value.draft.skuId && it.enabled }?.name
            // Unparsable or empty quantity text counts as 1, so "abc" gives 1 and "3" gives 3.
            val quantity = uiState.value.draft.quantity.toIntOrNull() ?: 1
            SpecificationSummary(
                specification = selectedSkuName,
                count = quantity,
                enabled = fieldsEnabled,
                onClick = remember(state) { { state.value = true } }
            )
            // This lookup skips the enabled check, so a disabled SKU still shows its unit price.
            configuration.skus.firstOrNull { it.skuId == uiState.value.draft.skuId }?.let {
                Text("单价 ${commerceAmount(it.unitAmount.toLong())}")
            }
        }
        // Contact fields appear for every kind except PHYSICAL.
        if (configuration.kind != CommerceKind.PHYSICAL) {
            CommerceField(
                label = "联系人",
                value = uiState.value.draft.contactName,
                onChange = remember(controller) { { v -> controller.editDraft { it.copy(contactName = v) } } },
                enabled = fieldsEnabled
            )
            CommerceField(
                label = "联系电话",
                value = uiState.value.draft.contactPhone,
                onChange = remember(controller) { { v -> controller.editDraft { it.copy(contactPhone = v) } } },
                enabled = fieldsEnabled,
                keyboardType = KeyboardType.Phone
            )
        }
        // The quantity is typed as text here only outside full-price mode, where the summary above
        // is not shown.
        if (configuration.charge != CommerceCharge.FULL_PRICE) {
            CommerceField(
                label = "数量",
                value = uiState.value.draft.quantity,
                onChange = remember(controller) { { v -> controller.editDraft { it.copy(quantity = v) } } },
                enabled = fieldsEnabled,
                keyboardType = KeyboardType.Number
            )
        }
        // appointmentRequired changes only the label here.
        if (configuration.kind == CommerceKind.RESERVATION_SERVICE) {
            CommerceField(
                label = if (configuration.appointmentRequired) "预约需求（必填）" else "预约需求",
                value = uiState.value.draft.appointment,
                onChange = remember(controller) { { v -> controller.editDraft { it.copy(appointment = v) } } },
                enabled = fieldsEnabled,
                singleLine = false
            )
        }
        // The remark field is always present, whatever the charge or kind.
        CommerceField(
            label = "备注",
            value = uiState.value.draft.remark,
            onChange = remember(controller) { { v -> controller.editDraft { it.copy(remark = v) } } },
            enabled = fieldsEnabled,
            singleLine = false
        )
    }
}
