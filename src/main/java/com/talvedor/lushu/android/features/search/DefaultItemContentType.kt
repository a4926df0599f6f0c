/*
 * Content type lookup that returns null for every item, whatever it is.
 */
package com.talvedor.lushu.android.features.search

internal object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
