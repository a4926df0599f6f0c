/*
 * Maps a list index to the key computed for the item there.
 */
package com.talvedor.lushu.android.features.tripplans

private class TripPlanCandidateKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
