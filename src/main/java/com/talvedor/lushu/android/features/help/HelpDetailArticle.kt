/*
 * Holds a help article's heading, its optional steps and mode cards, and optional guide and
 * handoff settings.
 */
package com.talvedor.lushu.android.features.help

data class HelpDetailArticle(
    val title: String,
    val subtitle: String,
    val steps: List<HelpDetailStep> = emptyList(),
    val modes: List<HelpDetailModeCard> = emptyList(),
    val guideKey: String? = null,
    val showHandoff: Boolean = false,
    val tryGuideKey: String? = null,
)
