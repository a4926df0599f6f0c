/*
 * Adapts a caller's two-argument key function to an index-only lookup into the stored reservation
 * list.
 */
package com.talvedor.lushu.android.features.profile

class ReservationsItemKey(
    private val key: (Int, ReservationItem) -> Any,
    private val items: List<ReservationItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
