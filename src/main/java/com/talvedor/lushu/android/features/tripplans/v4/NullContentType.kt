/*
 * A content-type function that ignores its item and always returns null.
 */
package com.talvedor.lushu.android.features.tripplans.v4

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
