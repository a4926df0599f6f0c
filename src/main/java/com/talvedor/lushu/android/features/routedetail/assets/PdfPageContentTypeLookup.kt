/*
 * Turns a list position into the page stored at that position, then asks contentType for that
 * page's type.
 */
package com.talvedor.lushu.android.features.routedetail.assets

internal class PdfPageContentTypeLookup(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
