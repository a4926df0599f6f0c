package com.talvedor.lushu.android.features.tripplans

// Default content type selector: every item has no content type.
private object TripPlanDetailItemsDefault5 : (Any?) -> Nothing? {
    /**
     * Ignores the input, so all items share one content type.
     */
    override fun invoke(input: Any?): Nothing? = null
}
