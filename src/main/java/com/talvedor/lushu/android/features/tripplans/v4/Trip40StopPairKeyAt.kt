/*
 * Gives the key for a list position by calling key with index and stop.
 */
package com.talvedor.lushu.android.features.tripplans.v4

class Trip40StopPairKeyAt(
    private val key: (Int, Trip40Stop) -> Any,
    private val items: List<Trip40Stop>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
