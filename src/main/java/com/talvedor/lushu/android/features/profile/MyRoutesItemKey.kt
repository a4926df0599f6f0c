/*
 * Maps an index to a list key by passing the index and its route to key.
 */
package com.talvedor.lushu.android.features.profile

internal class MyRoutesItemKey(
    private val key: (Int, MyRouteItem) -> Any,
    private val items: List<MyRouteItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
