/*
 * Bundles an icon with tint, label and wash colors as one immutable style value.
 */
package com.talvedor.lushu.android.features.search

import androidx.compose.ui.graphics.Color
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon

internal data class SuggestionTypeStyle(
    val icon: PtlsFinalIcon,
    val tint: Color,
    val labelColor: Color,
    val wash: Color,
)
