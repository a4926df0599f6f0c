package com.talvedor.lushu.android.features.profile

import androidx.compose.ui.graphics.Color

/**
 * Pairs a background color with the tint drawn over it. The background is a translucent version of
 * the tint's hue; the alpha byte sets the strength: 0x24 is 36/255 ≈ 14%, 0x1F ≈ 12%, 0x1A ≈ 10% and
 * 0x12 ≈ 7%.
 */
internal data class SettingsIconTone(val background: Color, val tint: Color)
