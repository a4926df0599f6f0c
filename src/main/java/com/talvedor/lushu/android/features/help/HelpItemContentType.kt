/*
 * Resolves an index to its item's content type through the given function.
 */
package com.talvedor.lushu.android.features.help

private class HelpItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
