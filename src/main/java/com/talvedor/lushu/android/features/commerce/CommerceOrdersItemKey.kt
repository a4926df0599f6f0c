/*
 * Maps a lazy-list index to an item key by applying the supplied key function to the pair at that
 * index.
 */
package com.talvedor.lushu.android.features.commerce

private class CommerceOrdersItemKey(
    key: (Pair<String, String?>) -> Any,
    source: List<Pair<String, String?>>,
) : (Int) -> Any {
    private val key: (Pair<String, String?>) -> Any = key
    private val entries: List<Pair<String, String?>> = source

    override fun invoke(index: Int): Any {
        return key(entries[index])
    }
}
