/*
 * Content-type function that gives every item the same null type.
 */
package com.talvedor.lushu.android.features.tripplans

object ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
