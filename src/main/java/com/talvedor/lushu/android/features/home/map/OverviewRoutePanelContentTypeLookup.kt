/*
 * Maps a list index to the content type of the item at that index.
 */
package com.talvedor.lushu.android.features.home.map

private class OverviewRoutePanelContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws.
        return contentType(items[index])
    }
}
