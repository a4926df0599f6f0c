/*
 * Wraps trip40EditorLambda149 as a two-argument function, so the captured block, plan, day, menu
 * state and flag travel with it.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

private class Trip40EditorLambda149(
    private val block: Function2<Any?, Any?, Any?>,
    private val planState: MutableState<Any?>,
    private val day: Trip40Day,
    private val menuState: MutableState<Any?>,
    private val flag: Boolean,
) : Function2<Any?, Any?, Any?> {
    /**
     * If the first argument is not a Composer or the second is not an Int, the cast throws
     * ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?) = trip40EditorLambda149(block, planState, day, menuState, flag, p1 as Composer, p2 as Int)
}
