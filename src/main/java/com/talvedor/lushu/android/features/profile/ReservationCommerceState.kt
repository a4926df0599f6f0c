/*
 * Holds a reservation view's state: defaults mean nothing loaded, idle, with no error or message.
 */
package com.talvedor.lushu.android.features.profile

data class ReservationCommerceState(
    val item: ReservationItem? = null,
    val loading: Boolean = false,
    val cancelling: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
