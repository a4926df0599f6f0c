package com.talvedor.lushu.android.features.tripplans

// Maps a lazy list index to the content type of the item at that index.
private class TripPlanChecklistContentTypeLookup(
    private val contentTypeSelector: (Any) -> Any?,
    private val sourceItems: List<Any>,
) : (Int) -> Any? {
    /**
     * Index must lie within sourceItems; null means no content type.
     */
    override fun invoke(index: Int): Any? = contentTypeSelector(sourceItems[index])
}
