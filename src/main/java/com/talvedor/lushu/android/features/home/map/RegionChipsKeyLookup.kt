/*
 * Maps a list index to the non-null key of the region at that index.
 */
package com.talvedor.lushu.android.features.home.map

private class RegionChipsKeyLookup(
    private val key: (OverviewRegion) -> Any,
    private val items: List<OverviewRegion>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
