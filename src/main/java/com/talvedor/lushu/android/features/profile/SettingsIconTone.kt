package com.talvedor.lushu.android.features.profile

import androidx.compose.ui.graphics.Color

/**
 * Pairs a background color with the tint drawn over it.
 */
private data class SettingsIconTone(val background: Color, val tint: Color)
