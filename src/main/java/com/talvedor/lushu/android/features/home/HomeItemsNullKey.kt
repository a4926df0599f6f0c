/*
 * Holds a function that ignores its argument and always returns null.
 */
package com.talvedor.lushu.android.features.home

private object HomeItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
