/*
 * A function object that ignores its index and returns null for every value.
 */
package com.talvedor.lushu.android.features.routedetail.assets

internal object PdfPageDefaultKey : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}
