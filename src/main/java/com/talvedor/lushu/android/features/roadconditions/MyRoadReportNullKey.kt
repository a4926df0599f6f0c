/*
 * A key function that ignores its item and always returns null.
 */
package com.talvedor.lushu.android.features.roadconditions

private object MyRoadReportNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
