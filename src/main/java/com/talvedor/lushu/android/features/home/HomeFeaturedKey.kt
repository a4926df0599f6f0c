/*
 * Derives each featured slot's key by handing its index and item to the supplied function.
 */
package com.talvedor.lushu.android.features.home

internal class HomeFeaturedKey(
    private val items: List<HomeRouteItem>,
    private val key: (Int, HomeRouteItem) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
