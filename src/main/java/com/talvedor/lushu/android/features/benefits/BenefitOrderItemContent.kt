/*
 * Draws the lazy-list row for an index: the order found there is shown by
 * BenefitOrderPrimaryContent inside a clickable BenefitPanel.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class BenefitOrderItemContent(
    private val items: List<BenefitOrder>,
    private val onRecord: (BenefitOrder) -> Unit,
    private val onPrimary: (BenefitOrder) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index]
        // Tapping the panel reports this row's order to onRecord, while onPrimary is passed
        // unchanged to the inner content.
        BenefitPanel(
            modifier = Modifier.clickable { onRecord(order) },
        ) { BenefitOrderPrimaryContent(order, onPrimary) }
    }
}
