/*
 * A key function that maps every item it receives to null.
 */
package com.talvedor.lushu.android.features.routedetail

internal object PhotoSectionDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
