/*
 * Describes one guide step: its text, its target position, a label and an optional anchor id.
 */
package com.talvedor.lushu.android.ui.components

data class FirstRunGuideStep(
    val title: String,
    val description: String,
    val target: GuideTarget,
    val targetLabel: String,
    val anchorId: String? = null,
)
