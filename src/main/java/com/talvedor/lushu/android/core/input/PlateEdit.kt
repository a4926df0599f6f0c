/*
 * Plate text after an edit, and the cursor position within that text.
 */
package com.talvedor.lushu.android.core.input

data class PlateEdit(
    val text: String,
    val cursor: Int,
)
