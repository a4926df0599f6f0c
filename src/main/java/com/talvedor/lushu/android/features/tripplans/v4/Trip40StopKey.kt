/*
 * Gives each stop row a key by passing the index and the stop at that index to key.
 */
package com.talvedor.lushu.android.features.tripplans.v4

private class Trip40StopKey(
    private val key: (index: Int, item: Trip40Stop) -> Any,
    private val items: List<Trip40Stop>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
