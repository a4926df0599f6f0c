/*
 * Builds one of two fixed color sets and makes the light set the default for LocalHomePalette
 * readers that have no provider above them.
 */
package com.talvedor.lushu.android.features.home

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

internal fun homePalette(dark: Boolean): HomePalette =
    if (dark) {
        // Colors are 0xAARRGGBB: noticeBackground and border have low alpha (0x1A is about 10%,
        // 0x14 about 8%), so they tint what lies beneath them.
        HomePalette(
            isDark = true,
            background = Color(0xFF121815),
            surface = Color(0xFF1B2420),
            raisedSurface = Color(0xFF212B26),
            bodyText = Color(0xFFF2EDE3),
            secondaryText = Color(0xFFB8B1A4),
            tertiaryText = Color(0xFF9C968D),
            accent = Color(0xFF7FAEA0),
            membershipStart = Color(0xFF2A2415),
            membershipEnd = Color(0xFF332A16),
            membershipText = Color(0xFFE9CF9A),
            noticeBackground = Color(0x1A6AA3B8),
            noticeText = Color(0xFF8FB6C9),
            border = Color(0x14FFFDF8)
        )
    } else {
        // In the light set, surface and raisedSurface are both white, so the two differ only in
        // the dark set.
        HomePalette(
            isDark = false,
            background = Color(0xFFFBF7EF),
            surface = Color.White,
            raisedSurface = Color.White,
            bodyText = Color(0xFF1F1D1A),
            secondaryText = Color(0xFF4C4842),
            tertiaryText = Color(0xFF6A655D),
            accent = Color(0xFF2D574F),
            membershipStart = Color(0xFFFDF3DD),
            membershipEnd = Color(0xFFF9E7C2),
            membershipText = Color(0xFF7A5426),
            noticeBackground = Color(0x145A7FA3),
            noticeText = Color(0xFF43617E),
            border = Color(0x141A2D28)
        )
    }

/**
 * Because the local is static, providing a new palette recomposes everything under the provider
 * rather than tracking single readers.
 */
internal val LocalHomePalette = staticCompositionLocalOf { homePalette(dark = false) }
