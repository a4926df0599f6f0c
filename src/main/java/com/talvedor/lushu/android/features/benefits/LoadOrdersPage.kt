/*
 * Loads page 1, or the page after the stored one when next is set, then replaces or extends the
 * orders list.
 */
package com.talvedor.lushu.android.features.benefits

internal suspend fun BenefitController.loadOrdersPage(next: Boolean) {
    val page = if (next) state.value.ordersPage + 1 else 1
    val result = gateway.orders(page)
    update { updated ->
        val merged = if (next) updated.orders + result.list else result.list
        updated.copy(
            orders = merged.distinctBy { order -> order.id },
            ordersPage = page,
            ordersMore = result.hasMore,
        )
    }
}
