package com.talvedor.lushu.android.features.profile

internal class MyRoutesItemContentType(
    private val items: List<MyRouteItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Lookup only checks the index; no content type is used
        items[index]
        // A null content type puts every row in one reuse group.
        return null
    }
}
