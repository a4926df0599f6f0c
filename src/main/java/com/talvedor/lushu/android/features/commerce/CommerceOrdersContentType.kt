/*
 * Turns an index-based content-type lookup into a lookup on the stored pair list.
 */
package com.talvedor.lushu.android.features.commerce

private class CommerceOrdersContentType(
    contentType: (Pair<String, String?>) -> Any?,
    source: List<Pair<String, String?>>,
) : (Int) -> Any? {
    private val contentType: (Pair<String, String?>) -> Any? = contentType
    private val entries: List<Pair<String, String?>> = source

    override fun invoke(index: Int): Any? {
        // An index outside entries throws IndexOutOfBoundsException.
        return contentType(entries[index])
    }
}
