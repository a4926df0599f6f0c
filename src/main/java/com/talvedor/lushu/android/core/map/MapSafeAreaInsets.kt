/*
 * Holds safe-area insets for each map edge in Dp, each defaulting to zero.
 */
package com.talvedor.lushu.android.core.map

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class MapSafeAreaInsets(
    val top: Dp = 0.dp,
    val end: Dp = 0.dp,
    val bottom: Dp = 0.dp,
    val start: Dp = 0.dp,
)
