/*
 * Describes one help entry: its group, title and answer, plus an optional detail id, icon and icon
 * color.
 */
package com.talvedor.lushu.android.features.help

import androidx.compose.ui.graphics.Color
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon

data class HelpTopic(
    val group: String,
    val title: String,
    val answer: String,
    val detailId: String? = null,
    val icon: PtlsFinalIcon? = null,
    val iconColor: Color? = null,
)
