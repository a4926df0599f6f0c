/*
 * A content-type function that ignores its item and always returns null.
 */
package com.talvedor.lushu.android.features.help

private object HelpItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
