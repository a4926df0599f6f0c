/*
 * Handles a reservation tap by passing the item to onReservationClick when one is given, and
 * otherwise writing it into detailItem.
 */
package com.talvedor.lushu.android.features.profile

import androidx.compose.runtime.MutableState

internal class ReservationClickAction(
    private val onReservationClick: ((com.talvedor.lushu.android.features.profile.ReservationItem) -> Unit)?,
    private val item: ReservationItem,
    private val detailItem: MutableState<ReservationItem?>,
) : () -> Unit {
    override fun invoke() {
        // The local copy of the nullable property lets the null check smart-cast it for the call.
        val onReservationClick = onReservationClick
        if (onReservationClick != null) {
            onReservationClick(item)
        } else {
            detailItem.value = item
        }
    }
}
