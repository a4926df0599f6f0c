package com.talvedor.lushu.android.features.routedetail.maps

// Default content type provider: every item yields null.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item, including a null item, yields null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
