/*
 * Writes this reservation into cancelTarget when invoked, so anything reading that state sees the
 * chosen cancel target.
 */
package com.talvedor.lushu.android.features.profile

import androidx.compose.runtime.MutableState

internal class ReservationCancelAction(
    private val item: ReservationItem,
    private val cancelTarget: MutableState<ReservationItem?>,
) : () -> Unit {
    override fun invoke() {
        cancelTarget.value = item
    }
}
