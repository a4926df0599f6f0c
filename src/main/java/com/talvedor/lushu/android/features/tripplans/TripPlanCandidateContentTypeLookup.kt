/*
 * Maps a list index to the content type of the item there; out-of-range indices throw.
 */
package com.talvedor.lushu.android.features.tripplans

private class TripPlanCandidateContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
