/*
 * Gives each index a key by passing the index and the day at that index to key.
 */
package com.talvedor.lushu.android.features.tripplans.v4

/** 每天一个 key。 */
private class Trip40DayKey(
    private val key: (index: Int, item: Trip40Day) -> Any,
    private val items: List<Trip40Day>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
