/*
 * Describes one replayable guide by key, display text and destination, with MapNavigate as the
 * default icon.
 */
package com.talvedor.lushu.android.features.help

import com.talvedor.lushu.android.ui.components.PtlsFinalIcon

data class GuideReplayEntry(
    val guideKey: String,
    val title: String,
    val summary: String,
    val destination: String,
    val icon: PtlsFinalIcon = PtlsFinalIcon.MapNavigate,
)
