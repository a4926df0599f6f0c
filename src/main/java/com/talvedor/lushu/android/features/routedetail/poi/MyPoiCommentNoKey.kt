/*
 * Function that ignores its argument and always returns null.
 */
package com.talvedor.lushu.android.features.routedetail.poi

object MyPoiCommentNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
