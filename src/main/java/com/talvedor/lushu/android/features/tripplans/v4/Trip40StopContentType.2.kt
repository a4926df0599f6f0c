package com.talvedor.lushu.android.features.tripplans.v4

class Trip40StopContentType(
    private val items: List<Trip40Stop>,
) : Function1<Int, Any?> {
    /**
     * A null result puts every row under one content type.
     */
    override fun invoke(index: Int): Any? {
        // Only reads the item; these items carry no content type.
        items[index]
        return null
    }
}
