package com.talvedor.lushu.android.features.routedetail.poi

class IndexedItemNullContentType<T : Any>(
    private val items: List<T>
) : (Int) -> Any? {
    // Every row shares the null content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws IndexOutOfBoundsException here instead of returning null.
        items[index]
        return null
    }
}
