package com.talvedor.lushu.android.ui.components

/**
 * Positions are in pixels; private, so only this file can create one.
 */
private data class AttachedCoach(
    val layoutTopPx: Float,
    val tailDown: Boolean,
    val tailCenterYPx: Float,
)
