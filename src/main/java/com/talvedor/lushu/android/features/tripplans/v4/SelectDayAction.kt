/*
 * Click handler that stores the day index first, then sets the editor mode string to "days".
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState

/** 选中第几天（0 基）。 */
internal class SelectDayAction(
    private val day: Int,
    private val selectedState: MutableState<Int>,
    private val modeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setSelected(selectedState, day)
        setMode(modeState, "days")
    }
}
