/*
 * Maps an index to a list key by passing the index and its order to key.
 */
package com.talvedor.lushu.android.features.profile

internal class OrdersItemKey(
    private val key: (Int, OrderItem) -> Any,
    private val items: List<OrderItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
