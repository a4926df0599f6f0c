/*
 * Maps a list index to the content type of the region at that index, and throws for an index
 * outside items.
 */
package com.talvedor.lushu.android.features.home.map

private class RegionChipsContentTypeLookup(
    private val contentType: (OverviewRegion) -> Any?,
    private val items: List<OverviewRegion>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
