/*
 * Holds the values that connectivity feedback displays: message text, background colour, an
 * optional emphasized prefix and whether the offline icon shows.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.ui.graphics.Color

data class ConnectivityFeedbackPresentation(
    val message: String,
    val background: Color,
    val emphasizedPrefix: String? = null,
    val showOfflineIcon: Boolean = false,
)
