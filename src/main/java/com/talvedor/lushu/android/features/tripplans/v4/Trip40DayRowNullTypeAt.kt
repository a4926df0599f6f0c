package com.talvedor.lushu.android.features.tripplans.v4

class Trip40DayRowNullTypeAt(
    private val items: List<*>,
) : Function1<Int, Any?> {
    // Items carry no content type; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // An index outside the list still throws IndexOutOfBoundsException here.
        items[index]
        return null
    }
}
