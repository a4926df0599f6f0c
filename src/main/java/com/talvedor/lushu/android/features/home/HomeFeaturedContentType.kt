/*
 * Gives every featured index a null content type after indexing the item list.
 */
package com.talvedor.lushu.android.features.home

internal class HomeFeaturedContentType(
    private val items: List<HomeRouteItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
