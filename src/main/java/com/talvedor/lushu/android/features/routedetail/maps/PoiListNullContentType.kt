package com.talvedor.lushu.android.features.routedetail.maps

// Default content type for list items: none.
internal object PoiListNullContentType : (Any) -> Any? {
    /**
     * Ignores the item, so every list item shares the same null content type.
     */
    override fun invoke(item: Any): Nothing? = null
}
