/*
 * Renders one delivery entry of a benefit order as a lazy-list item. The panel title is the
 * activation code label for CODE orders, otherwise the activation result label.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager

private class BenefitOrderScreenItemContent(
    private val items: List<Any>,
    private val order: BenefitOrder,
    private val delivery: BenefitDelivery,
    private val clipboard: ClipboardManager
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Each element must be an IndexedValue of BenefitDeliveryItem. The generic argument is not
        // checked at runtime, and the paired index is forwarded as itemIndex.
        @Suppress("UNCHECKED_CAST")
        val (itemIndex, item) = items[index] as IndexedValue<BenefitDeliveryItem>
        BenefitInsetPanel(if (order.policy.method == BenefitMethod.CODE) "激活码" else "开通结果") {
            BenefitDeliveryContent(delivery, itemIndex, item, clipboard)
        }
    }
}
