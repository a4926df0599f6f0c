/*
 * Text-layout callback that flags collapsed content as overflowing once a layout reports visual
 * overflow.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

internal class ContentOverflowCallback(
    private val contentExpanded: MutableState<Boolean>,
    private val contentOverflowed: MutableState<Boolean>
) : (TextLayoutResult) -> Unit {
    override fun invoke(result: TextLayoutResult) {
        // This callback only ever sets the flag to true; it never clears it.
        if (!contentExpanded.value && result.hasVisualOverflow) {
            contentOverflowed.value = true
        }
    }
}
