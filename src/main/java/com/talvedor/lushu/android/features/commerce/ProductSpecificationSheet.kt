/*
 * Provides the Compose UI for picking a product specification and a quantity. SpecificationSummary
 * is a clickable card that shows the current choice and hands taps to its caller.
 * ProductSpecificationSheet is a modal bottom sheet that keeps its own selected SKU id and
 * quantity, computes a total from them, and reports the pair through onConfirm. Closing the sheet
 * is left to the caller, through onDismiss or its own handling of onConfirm.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.features.listings.BenefitSkuOption
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Shows a prompt when specification is null. Otherwise it shows the specification with count, so
 * count is ignored until a specification exists.
 */
@Composable
fun SpecificationSummary(
    specification: String?,
    count: Int,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().testTag("commerce_specification_entry"),
        enabled = enabled
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(if (specification == null) "选择规格" else "已选规格", color = PtlsColors.secondaryText, style = MaterialTheme.typography.labelMedium)
                Text(if (specification == null) "请选择商品规格和数量" else "$specification · $count 件")
            }
            Text(if (specification == null) "选择 ›" else "更改 ›", color = PtlsColors.brandGreen)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductSpecificationSheet(
    title: String,
    skus: List<BenefitSkuOption>,
    initialSelectedId: String?,
    initialQuantity: Int,
    onDismiss: () -> Unit,
    onConfirm: (BenefitSkuOption, Int) -> Unit,
    confirmLabel: String = "确定"
) {
    // rememberSaveable reads these initial values only on first composition and keeps the state
    // across configuration changes, so later changes to initialSelectedId or initialQuantity do
    // not reset the sheet.
    var selectedId by rememberSaveable { mutableStateOf(initialSelectedId) }
    // Keeps quantity within 1..99 from the start; for example, 0 becomes 1 and 150 becomes 99. The
    // stepper buttons below keep it there.
    var quantity by rememberSaveable { mutableStateOf(initialQuantity.coerceIn(1, 99)) }
    // An id that matches no SKU, or matches a disabled one, leaves selected null, which disables
    // confirmation.
    val selected = skus.firstOrNull { it.id == selectedId && it.enabled }
    // A total beyond the Int range counts as unavailable.
    val total = selected?.amount?.let { amount ->
        val product = quantity.toLong() * amount
        // Multiplying in Long avoids Int wraparound. For example, 99 × 30,000,000 = 2,970,000,000,
        // which exceeds 2,147,483,647, so total becomes null.
        product.takeIf { it <= Int.MAX_VALUE.toLong() }
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = PtlsColors.pageBackground
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            // Shows the unit amount of the selected SKU, not the quantity total.
            Text(selected?.amount?.toLong()?.let(::commerceAmount) ?: "请选择规格", color = PtlsColors.brandGreen, style = MaterialTheme.typography.headlineSmall)
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.weight(1f, fill = false).testTag("commerce_sku_list")
            ) {
                // Keys use the SKU id, so ids must be unique; LazyColumn throws on duplicate keys.
                items(skus, key = { it.id }) { sku ->
                    OutlinedCard(
                        onClick = { selectedId = sku.id },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = sku.enabled
                    ) {
                        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            // With a null onClick the radio button only displays state, and the
                            // whole enclosing card handles the tap.
                            RadioButton(selected = sku.id == selectedId, onClick = null, enabled = sku.enabled)
                            Text(commerceAmount(sku.amount.toLong()), modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("购买数量", modifier = Modifier.weight(1f))
                OutlinedButton(
                    onClick = { quantity -= 1 },
                    enabled = quantity > 1,
                    modifier = Modifier.testTag("commerce_quantity_minus")
                ) { Text("-") }
                Text(quantity.toString(), modifier = Modifier.padding(horizontal = 16.dp).testTag("commerce_quantity_value"))
                OutlinedButton(
                    onClick = { quantity += 1 },
                    enabled = quantity < 99,
                    modifier = Modifier.testTag("commerce_quantity_plus")
                ) { Text("+") }
            }
            // Three cases: there is a valid total; a SKU is selected but the total overflowed; or
            // nothing is selected.
            Text(total?.let { "商品金额 ${commerceAmount(it)}" } ?: if (selected != null) "数量或总价超出可购买范围" else "选择规格后显示金额")
            Button(
                onClick = { selected?.let { onConfirm(it, quantity) } },
                enabled = selected != null && total != null,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("commerce_confirm_specification")
            ) { Text(confirmLabel) }
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}
