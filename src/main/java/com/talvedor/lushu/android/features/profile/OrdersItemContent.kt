/*
 * Draws one order row per index, marks it closing when its orderId equals state.closingOrderId,
 * and sends payment, cancel and open-route actions to the callbacks; rows near the end of
 * state.items call onLoadNextPage.
 */
package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

internal class OrdersItemContent(
    private val items: List<OrderItem>,
    private val state: OrdersState,
    private val onContinuePayment: (String) -> Unit,
    private val onCancel: (OrderItem) -> Unit,
    private val onOpenRoute: (OrderItem) -> Unit,
    private val onLoadNextPage: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        OrderRow(
            item = item,
            closing = state.closingOrderId == item.orderId,
            onContinuePayment = { onContinuePayment(item.orderId) },
            onCancel = { onCancel(item) },
            onOpenRoute = onOpenRoute,
        )
        // Request the next page once one of the last three rows is shown
        if (index >= state.items.lastIndex - 2 && state.canLoadMore) {
            // Keyed by index: with 5 items, lastIndex is 4, so rows 2 to 4 each launch it once.
            LaunchedEffect(index) { onLoadNextPage() }
        }
    }
}
