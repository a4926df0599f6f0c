package com.talvedor.lushu.android.features.tripplans

internal class ItemContentTypeSelector(
    private val items: List<*>,
) : (Int) -> Any? {
    // Items share a single content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside items, like ItemKeySelector.
        items[index]
        return null
    }
}
