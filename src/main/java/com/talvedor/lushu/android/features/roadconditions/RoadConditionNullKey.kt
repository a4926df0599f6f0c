/*
 * Key function whose result is always null, whatever item it receives.
 */
package com.talvedor.lushu.android.features.roadconditions

private object RoadConditionNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
