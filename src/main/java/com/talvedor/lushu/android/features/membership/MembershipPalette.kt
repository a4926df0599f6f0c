/*
 * Groups one membership theme's colors, with isDark recording which variant it is.
 */
package com.talvedor.lushu.android.features.membership

import androidx.compose.ui.graphics.Color

data class MembershipPalette(
    val isDark: Boolean,
    val background: Color,
    val surface: Color,
    val raisedSurface: Color,
    val bodyText: Color,
    val secondaryText: Color,
    val accent: Color,
)
