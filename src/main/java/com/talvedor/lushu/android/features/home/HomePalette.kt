/*
 * Groups every home screen color into one value, plus an isDark flag that homePalette sets to
 * match the theme it built.
 */
package com.talvedor.lushu.android.features.home

import androidx.compose.ui.graphics.Color

internal data class HomePalette(
    val isDark: Boolean,
    val background: Color,
    val surface: Color,
    val raisedSurface: Color,
    val bodyText: Color,
    val secondaryText: Color,
    val tertiaryText: Color,
    val accent: Color,
    val membershipStart: Color,
    val membershipEnd: Color,
    val membershipText: Color,
    val noticeBackground: Color,
    val noticeText: Color,
    val border: Color
)
