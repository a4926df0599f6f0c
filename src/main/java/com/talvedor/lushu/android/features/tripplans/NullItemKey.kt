/*
 * Key function that ignores its item and always returns null.
 */
package com.talvedor.lushu.android.features.tripplans

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
