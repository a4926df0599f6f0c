/*
 * Computes Dp insets that move floating map controls clear of a visible action pill, either above
 * it or beside it.
 */
package com.talvedor.lushu.android.core.map

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object MapFloatingControlInsets {
    val ACTION_PILL_GAP = 15.dp
    val ACTION_PILL_END_MARGIN = 16.dp
    val CLEARANCE = 8.dp

    fun bottomInsetAbovePanel(pillVisible: Boolean, pillHeight: Dp): Dp =
        if (pillVisible) ACTION_PILL_GAP + pillHeight else 0.dp

    fun endInsetBesideSidePill(baseEnd: Dp, pillVisible: Boolean, pillWidth: Dp): Dp =
        if (!pillVisible || pillWidth <= 0.dp) {
            baseEnd
        } else {
            // Example: a pill width of 40.dp gives 16 + 40 + 8 = 64.dp, so a baseEnd of 20.dp
            // becomes 64.dp.
            maxOf(baseEnd, ACTION_PILL_END_MARGIN + pillWidth + CLEARANCE)
        }
}
