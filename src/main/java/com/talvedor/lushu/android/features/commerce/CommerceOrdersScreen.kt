/*
 * Shows the user's order list and lets them narrow it by order status or page further through it.
 * The screen calls into CommerceController for loading and reads everything it shows from the
 * controller's state flow. Choosing a status chip, retrying after an error and loading more each
 * go back through loadOrders. Tapping an order passes its orderId to onOrder.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Orders screen: loads orders on entry and shows status filters, the order list and a load-more button.
@Composable
fun CommerceOrdersScreen(
    controller: CommerceController,
    onBack: () -> Unit,
    onOrder: (String) -> Unit,
    onAddresses: () -> Unit,
) {
    // Each field read below comes from this snapshot, so the screen recomposes whenever the
    // controller emits a new state.
    val state by controller.state.collectAsState()
    // Keyed on controller, so this runs once on entry and again only if a different controller
    // instance is passed in.
    LaunchedEffect(controller) { controller.loadOrders() }
    CommercePage("我的订单", onBack, { TextButton(onAddresses, colors = ButtonDefaults.textButtonColors(contentColor = PtlsColors.inverseText), content = CommerceScreenLabels.shippingAddressLabel) }) {
        // Retry calls loadOrders with no arguments, the same call made on entry.
        item { CommerceError(state) { controller.loadOrders() } }
        item {
            // Each pair holds a shown label and the status value passed to loadOrders; the first
            // pairs its label with null.
            val filters = listOf(
                "全部" to null, "待处理" to "WAITING", "待交付" to "READY", "已发放" to "CARD_DELIVERED", "已激活" to "ACTIVATED",
                "已发货" to "SHIPPED", "已收货" to "RECEIVED", "预约已确认" to "RESERVED", "已核销" to "REDEEMED",
                "已取消" to "CANCELLED", "售后中" to "AFTER_SALE",
            )
            LazyRow(Modifier.fillMaxWidth().testTag("commerce_order_filters"), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip shows as selected when state.filter equals its value, so the null entry
                // is selected when no status filter is set.
                items(filters) { (label, value) ->
                    FilterChip(state.filter == value, { controller.loadOrders(value) }, label = { Text(label) })
                }
            }
        }
        // The empty message appears only when no load is running and there is no error, so it does
        // not show during the first load.
        if (state.orders.isEmpty() && !state.loading && state.error == null) item(content = CommerceScreenLabels.noOrdersText)
        // orderId is the item key, and a lazy list needs unique keys, so the same id must not
        // appear twice in state.orders.
        items(state.orders, key = { it.orderId }) { order ->
            OrderItem(order, onOrder)
        }
        // The button is disabled while loading or busy, so taps during a running request do not
        // ask for another page.
        if (state.mayHaveMore) item { OutlinedButton({ controller.loadOrders(nextPage = true) }, enabled = !state.loading && !state.busy, content = CommerceScreenLabels.loadMoreLabel) }
    }
}

/** One order of the list: title, state and number; a tap opens it. */
@Composable
private fun OrderItem(order: CommerceOrder, onOrder: (String) -> Unit) =
    Card(Modifier.fillMaxWidth().clickable { onOrder(order.orderId) }.testTag("commerce_order_${order.orderId}")) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(order.purchase.configuration.title)
            Text(order.orderStateLabel())
            // This is the same orderId the tap passes to onOrder and the one used in the card's
            // test tag.
            Text("订单号 ${order.orderId}")
        }
    }
