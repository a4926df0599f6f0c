/*
 * Defines the route detail colour set in a light and a dark variant. A static composition local
 * exposes it, and its default is the light variant.
 */
package com.talvedor.lushu.android.features.routedetail

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

data class RouteDetailPalette(
    val isDark: Boolean,
    val background: Color,
    val surface: Color,
    val raisedSurface: Color,
    val bodyText: Color,
    val secondaryText: Color,
    val tertiaryText: Color,
    val accent: Color,
    val border: Color,
)

/**
 * Each call builds a fresh instance, but data class equality makes two results for the same flag
 * compare equal.
 */
fun routeDetailPalette(dark: Boolean): RouteDetailPalette = if (dark) {
    RouteDetailPalette(
        isDark = true,
        background = Color(0xFF121815),
        surface = Color(0xFF18211D),
        raisedSurface = Color(0xFF212B26),
        bodyText = Color(0xFFF2EFE8),
        secondaryText = Color(0xFFC8C2B8),
        tertiaryText = Color(0xFF9C968D),
        accent = Color(0xFF73AD9D),
        border = Color(0x14FFFFFF),
    )
} else {
    RouteDetailPalette(
        isDark = false,
        background = Color(0xFFF5F0E7),
        surface = Color(0xFFFBF7EF),
        raisedSurface = Color.White,
        bodyText = Color(0xFF1F1D1A),
        secondaryText = Color(0xFF4C4842),
        tertiaryText = Color(0xFF6A655D),
        accent = Color(0xFF2D574F),
        border = Color(0xFFE5DBCA),
    )
}

/**
 * A static local recomposes the whole subtree under its provider when the value changes. Readers
 * with no provider above them get the light palette.
 */
val LocalRouteDetailPalette = staticCompositionLocalOf { routeDetailPalette(false) }
