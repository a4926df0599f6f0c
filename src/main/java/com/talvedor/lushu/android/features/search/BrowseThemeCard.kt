/*
 * Describes one browse theme card: its icon and colors, title, subtitle, and an associated keyword
 * string.
 */
package com.talvedor.lushu.android.features.search

import androidx.compose.ui.graphics.Color
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon

internal data class BrowseThemeCard(
    val icon: PtlsFinalIcon,
    val iconColor: Color,
    val iconBackground: Color,
    val title: String,
    val subtitle: String,
    val keyword: String,
)
