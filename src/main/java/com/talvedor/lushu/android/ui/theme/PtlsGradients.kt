/*
 * Holds one shared dark-green linear-gradient brush, built once when the object is first used.
 */
package com.talvedor.lushu.android.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object PtlsGradients {
    val VipPanel: Brush = Brush.linearGradient(
        colors = listOf(
            Color(0xFF2D574F),
            Color(0xFF1F4038),
            Color(0xFF183028),
        ),
    )
}
