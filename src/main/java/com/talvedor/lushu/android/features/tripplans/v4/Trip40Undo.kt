/*
 * Undo and redo flags with optional expiry text; the defaults allow neither.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40Undo(
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    val undoExpires: String? = null,
    val redoExpires: String? = null,
)
