/*
 * Reads items[index], so a bad index throws, then gives null as every stop's content type.
 */
package com.talvedor.lushu.android.features.tripplans.v4

private class Trip40StopContentType(
    private val items: List<Trip40Stop>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
