/*
 * Maps a list position to its page through items, then builds the key from that page rather than
 * from the position.
 */
package com.talvedor.lushu.android.features.routedetail.assets

internal class PdfPageKeyLookup(
    private val key: (Int) -> Any,
    private val items: List<Int>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
