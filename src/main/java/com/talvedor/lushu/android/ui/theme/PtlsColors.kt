/*
 * Semantic UI colors for Compose screens, switched between a light and a dark palette by one
 * private state flag. applyDarkTheme sets the flag, which starts out false, so the light palette
 * is used until something turns dark on. Themed tokens are getters that build a new Color from the
 * flag on each read. Fixed tokens are plain vals created once and look the same in both themes.
 * The lowercase properties at the end are aliases that only forward to the capitalized tokens.
 */
package com.talvedor.lushu.android.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * 拼投路数的页面语义色。
 *
 * 集中定义颜色后，页面只使用语义名称，避免把色值散落在组件和页面实现中。
 */
object PtlsColors {
    /**
     * Compose state, so a flag set on one thread is visible to getters on another, and reading a
     * color in a composable recomposes it when the flag changes.
     */
    private var darkTheme by mutableStateOf(false)

    /**
     * Writing this state makes every composable that read a themed getter during its last
     * composition recompose with the other palette.
     */
    internal fun applyDarkTheme(enabled: Boolean) {
        darkTheme = enabled
    }

    /**
     * Reads the same flag as the public isDarkTheme property, but is visible only inside this
     * module.
     */
    internal fun isDarkTheme(): Boolean = darkTheme

    /**
     * Nothing is cached, so the result follows the current flag: light gives 0xFFFBF7E7 and dark
     * gives 0xFF121815.
     */
    val PageBackground: Color
        get() = Color(if (darkTheme) 0xFF121815 else 0xFFFBF7E7)

    /**
     * In light mode this equals PageBackground; the two differ only in dark mode.
     */
    val SecondaryBackground: Color
        get() = Color(if (darkTheme) 0xFF1B2420 else 0xFFFBF7E7)

    val SurfaceCard: Color
        get() = Color(if (darkTheme) 0xFF1B2420 else 0xFFF6F1E7)

    val SurfaceSoft: Color
        get() = Color(if (darkTheme) 0xFF212B26 else 0xFFEFE7DB)

    val RaisedSurface: Color
        get() = Color(if (darkTheme) 0xFF212B26 else 0xFFFFFFFF)

    /**
     * Brand tokens from here down are fixed vals, so they don't change with the theme.
     */
    val BrandGreen: Color = Color(0xFF2D574F)

    val BrandGreenLight: Color = Color(0xFF376E64)

    val BrandGreenPale: Color = Color(0xFF7FAEA0)

    /**
     * Dark mode reuses BrandGreenPale and light mode reuses BrandGreen, so editing either of those
     * also changes this token.
     */
    val BrandGreenInk: Color
        get() = if (darkTheme) BrandGreenPale else BrandGreen

    val BrandDark: Color = Color(0xFF14211D)

    val BrandPanel: Color = Color(0xFF1B2D28)

    val BrandMountain: Color = Color(0xFF244039)

    /**
     * Same value as BrandGreen, but kept as its own token so the two can diverge.
     */
    val BrandMountainFront: Color = Color(0xFF2D574F)

    val BrandGold: Color = Color(0xFFCDA061)

    val BrandGoldLight: Color = Color(0xFFFFD685)

    val BrandGoldEnd: Color = Color(0xFFF5AE45)

    val AccentDark: Color = Color(0xFFB88C4B)

    val ConversionText: Color = Color(0xFF3D1400)

    /**
     * The dark value matches OkInk's dark value.
     */
    val Success: Color
        get() = Color(if (darkTheme) 0xFF6FAE8F else 0xFF5B9479)

    val Warning: Color = Color(0xFFD7A85C)

    val Error: Color = Color(0xFFB55B46)

    val Info: Color
        get() = Color(if (darkTheme) 0xFF7D9CBD else 0xFF5A7FA3)

    /**
     * Fixed at Info's light value, so it does not brighten in dark mode the way Info does.
     */
    val InfoBlueGray: Color = Color(0xFF5A7FA3)

    val IcCool: Color
        get() = Color(if (darkTheme) 0xFF6AA3B8 else 0xFF4F8A9F)

    val IcWarm: Color
        get() = Color(if (darkTheme) 0xFFD6A262 else 0xFFC9914A)

    val IcBerry: Color
        get() = Color(if (darkTheme) 0xFFA687A2 else 0xFF8E6A8A)

    val BodyText: Color
        get() = Color(if (darkTheme) 0xFFF2EDE3 else 0xFF1F1D1A)

    val SecondaryText: Color
        get() = Color(if (darkTheme) 0xFFB8B1A4 else 0xFF4C4842)

    val TertiaryText: Color
        get() = Color(if (darkTheme) 0xFF9C968D else 0xFF6A655D)

    val Text4: Color
        get() = Color(if (darkTheme) 0xFF7B766A else 0xFF948A7C)

    val OkInk: Color
        get() = Color(if (darkTheme) 0xFF6FAE8F else 0xFF436C59)

    val WarnInk: Color
        get() = Color(if (darkTheme) 0xFFD7A85C else 0xFF835D20)

    val ErrInk: Color
        get() = Color(if (darkTheme) 0xFFE08B78 else 0xFF9B4E3C)

    val InfoInk: Color
        get() = Color(if (darkTheme) 0xFF7D9CBD else 0xFF496785)

    val AccentInk: Color
        get() = Color(if (darkTheme) 0xFFCDA061 else 0xFF816133)

    /**
     * This getter has no theme branch, so it returns the same color in both themes.
     */
    val IcCoolSolid: Color
        get() = Color(0xFF477C8F)

    val IcWarmSolid: Color
        get() = Color(0xFF9C6B2E)

    /**
     * In dark mode the border is white-ish with alpha 0x14, about 8% opacity, so it blends into
     * whatever lies beneath; in light mode it is opaque. The L suffix makes both branches Long:
     * 0x14FFFDF8 alone would be an Int literal and would not share a type with 0xFFE5DBCA.
     */
    val Border: Color
        get() = Color(if (darkTheme) 0x14FFFDF8L else 0xFFE5DBCA)

    /**
     * Fixed near-white. It is also exposed as surface further down.
     */
    val InverseText: Color = Color(0xFFFFFDF8)

    // The names the screens read these tokens under (JvmName keeps their getters apart from the
    // declared ones). Where no token was declared for a name, it
    // takes the one its use asks for (text on dark or green grounds stays light).
    val isDarkTheme: Boolean get() = darkTheme
    /**
     * Without JvmName, PageBackground and pageBackground would both compile to a getter named
     * getPageBackground and clash.
     */
    @get:JvmName("pageBackground") val pageBackground get() = PageBackground
    /**
     * A second name for PageBackground.
     */
    @get:JvmName("background") val background get() = PageBackground
    @get:JvmName("secondaryBackground") val secondaryBackground get() = SecondaryBackground
    @get:JvmName("surfaceCard") val surfaceCard get() = SurfaceCard
    @get:JvmName("surfaceSoft") val surfaceSoft get() = SurfaceSoft
    @get:JvmName("fill") val fill get() = SurfaceSoft
    @get:JvmName("raisedSurface") val raisedSurface get() = RaisedSurface
    @get:JvmName("brandGreen") val brandGreen get() = BrandGreen
    @get:JvmName("brandGreenLight") val brandGreenLight get() = BrandGreenLight
    @get:JvmName("brandGreenPale") val brandGreenPale get() = BrandGreenPale
    @get:JvmName("brandGreenInk") val brandGreenInk get() = BrandGreenInk
    /**
     * Always returns BrandGreenPale, not the theme-aware BrandGreenInk, so it gives pale green in
     * light mode too.
     */
    @get:JvmName("brandGreenText") val brandGreenText get() = BrandGreenPale
    @get:JvmName("brandGreenDark") val brandGreenDark get() = BrandDark
    @get:JvmName("brandDark") val brandDark get() = BrandDark
    @get:JvmName("brandPanel") val brandPanel get() = BrandPanel
    @get:JvmName("brandMountain") val brandMountain get() = BrandMountain
    @get:JvmName("brandGold") val brandGold get() = BrandGold
    @get:JvmName("membershipAccent") val membershipAccent get() = BrandGold
    @get:JvmName("brandGoldLight") val brandGoldLight get() = BrandGoldLight
    @get:JvmName("brandGoldEnd") val brandGoldEnd get() = BrandGoldEnd
    @get:JvmName("accentDark") val accentDark get() = AccentDark
    @get:JvmName("conversionText") val conversionText get() = ConversionText
    @get:JvmName("success") val success get() = Success
    @get:JvmName("warning") val warning get() = Warning
    @get:JvmName("error") val error get() = Error
    @get:JvmName("info") val info get() = Info
    @get:JvmName("infoBlueGray") val infoBlueGray get() = InfoBlueGray
    @get:JvmName("bodyText") val bodyText get() = BodyText
    @get:JvmName("primaryText") val primaryText get() = BodyText
    @get:JvmName("labelPrimary") val labelPrimary get() = BodyText
    @get:JvmName("secondaryText") val secondaryText get() = SecondaryText
    @get:JvmName("tertiaryText") val tertiaryText get() = TertiaryText
    @get:JvmName("mutedText") val mutedText get() = TertiaryText
    @get:JvmName("text4") val text4 get() = Text4
    @get:JvmName("okInk") val okInk get() = OkInk
    @get:JvmName("warnInk") val warnInk get() = WarnInk
    @get:JvmName("errInk") val errInk get() = ErrInk
    @get:JvmName("infoInk") val infoInk get() = InfoInk
    @get:JvmName("accentInk") val accentInk get() = AccentInk
    @get:JvmName("border") val border get() = Border
    @get:JvmName("separator") val separator get() = Border
    @get:JvmName("inverseText") val inverseText get() = InverseText
    /**
     * Forwards to the fixed InverseText, not SurfaceCard, so it stays light in dark mode.
     */
    @get:JvmName("surface") val surface get() = InverseText
    /**
     * Both this alias and membershipSheetBg below return fixed dark brand colors in either theme.
     */
    @get:JvmName("paymentBg") val paymentBg get() = BrandDark
    @get:JvmName("membershipSheetBg") val membershipSheetBg get() = BrandPanel
}
