/*
 * Holds the journey map's colors and a font scale helper. journeyMapPalette returns one of two
 * fixed palettes chosen by the dark flag, with values given in constructor order.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.ui.graphics.Color

data class JourneyMapPalette(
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

fun journeyMapPalette(dark: Boolean): JourneyMapPalette = if (dark) {
  JourneyMapPalette(
    true,
    Color(0xFF121815),
    Color(0xFF1B2420),
    Color(0xFF212B26),
    Color(0xFFF2EDE3),
    Color(0xFFB8B1A4),
    Color(0xFF9C968D),
    Color(0xFF73AD9D),
    Color(0xFF2A352F),
  )
} else {
  JourneyMapPalette(
    false,
    Color(0xFFFBF7EF),
    Color(0xFFF6F1E7),
    Color.White,
    Color(0xFF1F1D1A),
    Color(0xFF4C4842),
    Color(0xFF6A655D),
    Color(0xFF2D574F),
    Color(0xFFE5DBCA),
  )
}

/**
 * With large text on, the scale is at least 1.2: system 1.0 gives 1.2, while 1.3 stays 1.3. With
 * it off, the system scale passes through unchanged.
 */
fun journeyMapEffectiveFontScale(largeTextEnabled: Boolean, systemFontScale: Float): Float =
  if (largeTextEnabled) maxOf(systemFontScale, 1.2f) else systemFontScale
