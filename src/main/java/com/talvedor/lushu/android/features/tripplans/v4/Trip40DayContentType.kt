/*
 * Reads items[index], so an out-of-range index throws, then reports null as every day's content
 * type.
 */
package com.talvedor.lushu.android.features.tripplans.v4

private class Trip40DayContentType(
    private val items: List<Trip40Day>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
