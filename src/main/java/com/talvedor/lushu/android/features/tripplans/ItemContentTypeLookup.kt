package com.talvedor.lushu.android.features.tripplans

/** Maps an item index to the content type of the stop at that index. */
internal class ItemContentTypeLookup(
        private val contentType: (TripPlanStopItem) -> Any?,
        private val items: List<TripPlanStopItem>
) : (Int) -> Any? {
    /**
     * Index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
