/*
 * Returns a null content type for every reservation index after reading that index from the list.
 */
package com.talvedor.lushu.android.features.profile

class ReservationsItemType(
    private val items: List<ReservationItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
