package com.talvedor.lushu.android.features.search

// Lazy list default per item: no content type.
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Every item yields null, whatever its type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
