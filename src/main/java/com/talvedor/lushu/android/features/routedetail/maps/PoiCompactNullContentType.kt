package com.talvedor.lushu.android.features.routedetail.maps

// Default content type for compact cards: none.
internal object PoiCompactNullContentType : (Any) -> Any? {
    /**
     * Ignores the item, so every compact card shares the same null content type.
     */
    override fun invoke(item: Any): Nothing? = null
}
