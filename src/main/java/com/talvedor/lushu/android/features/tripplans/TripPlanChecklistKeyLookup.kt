package com.talvedor.lushu.android.features.tripplans

// Maps a lazy list index to the key of the item at that index.
private class TripPlanChecklistKeyLookup(
    private val keySelector: (Any) -> Any,
    private val sourceItems: List<Any>,
) : (Int) -> Any {
    /**
     * Out-of-range index throws; keys must be unique within the list.
     */
    override fun invoke(index: Int): Any = keySelector(sourceItems[index])
}
