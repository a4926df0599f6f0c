/*
 * Ignores its argument and gives null as every item's content type.
 */
package com.talvedor.lushu.android.features.tripplans

private object TripPlanCandidateNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
