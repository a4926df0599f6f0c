/*
 * Click handler that passes this stop to setStopMenu with the shared stop-menu state.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState

internal class StopMenuSelectAction(
    private val stop: Trip40Stop,
    private val stopMenu: MutableState<Trip40Stop?>,
) : () -> Unit {
    override fun invoke(): Unit = setStopMenu(stopMenu, stop)
}
