/*
 * Builds the app's Material 3 theme by choosing a light or dark color scheme and a fixed type
 * scale, and by replacing the font scale that Compose uses for text. PtlsTheme takes its flags
 * from its arguments or from DisplayPreferenceStore, computes the scale with
 * effectiveAppFontScale, tells PtlsColors which mode is active, and only then provides the density
 * and MaterialTheme to content. appFontScaleCap and appFontScaleOverride expose the same 1.3
 * ceiling, either as a nullable scale or as a Configuration.
 */
package com.talvedor.lushu.android.ui.theme

import android.content.res.Configuration
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.core.config.DisplayPreferenceStore
import kotlin.math.max

/**
 * Every surface container tier is set to secondaryBackground, so containers at any level render in
 * one color.
 */
private val LightColors = lightColorScheme(
    primary = PtlsColors.brandGreen,
    onPrimary = Color.White,
    secondary = PtlsColors.brandGold,
    background = PtlsColors.pageBackground,
    onBackground = PtlsColors.bodyText,
    surface = PtlsColors.secondaryBackground,
    onSurface = PtlsColors.bodyText,
    surfaceContainerHigh = PtlsColors.secondaryBackground,
    surfaceContainerHighest = PtlsColors.secondaryBackground,
    surfaceContainerLowest = PtlsColors.secondaryBackground,
    surfaceContainerLow = PtlsColors.secondaryBackground,
    surfaceContainer = PtlsColors.secondaryBackground
)

/**
 * All container tiers and surfaceVariant share one color, and outline is a mostly transparent
 * near-white.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF7FAEA0),
    onPrimary = Color(0xFF0F1A16),
    secondary = Color(0xFFCDA061),
    background = Color(0xFF121815),
    onBackground = Color(0xFFF2EDE3),
    surface = Color(0xFF1B2420),
    onSurface = Color(0xFFF2EDE3),
    surfaceVariant = Color(0xFF212B26),
    outline = Color(0x14FFFDF8),
    surfaceContainerHigh = Color(0xFF212B26),
    surfaceContainerHighest = Color(0xFF212B26),
    surfaceContainerLowest = Color(0xFF212B26),
    surfaceContainerLow = Color(0xFF212B26),
    surfaceContainer = Color(0xFF212B26)
)

/**
 * These sizes are in sp, so they scale with the font scale that PtlsTheme provides.
 */
private val PtlsTypography = Typography(
    displayLarge = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.ExtraBold),
    headlineMedium = TextStyle(fontSize = 25.sp, fontWeight = FontWeight.Bold),
    headlineSmall = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.Bold),
    titleLarge = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
    titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal),
    bodyLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal),
    bodyMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal),
    bodySmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal),
    labelLarge = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
    labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal)
)

@Composable
fun PtlsTheme(
    darkTheme: Boolean? = null,
    largeTextEnabled: Boolean? = null,
    content: @Composable () -> Unit
) {
    // Unset flags fall back to the stored display preferences.
    val useDarkTheme = darkTheme ?: DisplayPreferenceStore.rememberDarkThemeEnabled()
    val useLargeText = largeTextEnabled ?: DisplayPreferenceStore.rememberLargeTextEnabled()
    val density = LocalDensity.current
    val appFontScale = effectiveAppFontScale(useLargeText, density.fontScale)
    // Runs on every composition of this function, before content composes, with the resolved flag.
    PtlsColors.applyDarkTheme(useDarkTheme)
    // Only fontScale is replaced and the pixel density is kept, so dp layouts stay the same while
    // sp text follows appFontScale.
    CompositionLocalProvider(
        LocalDensity provides Density(density.density, appFontScale)
    ) {
        MaterialTheme(
            colorScheme = if (useDarkTheme) DarkColors else LightColors,
            typography = PtlsTypography,
            content = content
        )
    }
}

/**
 * Computes the app font scale: the system scale, raised to at least 1.2 in large-text mode,
 * and never above the ceiling.
 */
fun effectiveAppFontScale(
    largeTextEnabled: Boolean,
    systemFontScale: Float
): Float {
    // With large text on, a system scale of 1.0 becomes 1.2 and 1.5 stays 1.5 but is then capped
    // to 1.3; with it off, 0.85 stays 0.85.
    val baseScale = if (largeTextEnabled) max(systemFontScale, 1.2f) else systemFontScale
    return baseScale.coerceAtMost(SYSTEM_FONT_SCALE_CEILING)
}

fun appFontScaleCap(systemFontScale: Float): Float? {
    // The test is strictly greater, so 1.5 gives 1.3 but exactly 1.3 gives null.
    return if (systemFontScale > SYSTEM_FONT_SCALE_CEILING) SYSTEM_FONT_SCALE_CEILING else null
}

fun appFontScaleOverride(systemFontScale: Float): Configuration? {
    val cap = appFontScaleCap(systemFontScale) ?: return null
    // Builds a new Configuration with only fontScale set; there is no override when no cap
    // applies.
    return Configuration().apply { fontScale = cap }
}

/**
 * One ceiling shared by the computed app scale and by the cap helpers.
 */
private const val SYSTEM_FONT_SCALE_CEILING = 1.3f
