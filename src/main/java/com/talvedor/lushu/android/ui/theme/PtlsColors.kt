package com.talvedor.lushu.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 拼投路数的页面语义色。
 *
 * 集中定义颜色后，页面只使用语义名称，避免把色值散落在组件和页面实现中。
 */
object PtlsColors {
    /**
     * Volatile makes a flag set on one thread visible to getters on another. It is not Compose
     * state, so reading a color does not recompose anything when the flag changes.
     */
    @Volatile private var darkTheme: Boolean = false

    /**
     * This is the only writer. Getters below pick up the new value on their next read.
     */
    internal fun applyDarkTheme(enabled: Boolean) {
        darkTheme = enabled
    }

    internal fun isDarkTheme(): Boolean = darkTheme

    /**
     * Properties with a branching getter are rebuilt on each read and follow darkTheme. Properties
     * assigned with = are fixed at object init and are the same in both themes.
     */
    val PageBackground: Color
        get() = Color(if (darkTheme) 0xFF121815 else 0xFFFBF7E7)

    val SecondaryBackground: Color
        get() = Color(if (darkTheme) 0xFF1B2420 else 0xFFFBF7E7)

    val SurfaceCard: Color
        get() = Color(if (darkTheme) 0xFF1B2420 else 0xFFF6F1E7)

    val SurfaceSoft: Color
        get() = Color(if (darkTheme) 0xFF212B26 else 0xFFEFE7DB)

    val RaisedSurface: Color
        get() = Color(if (darkTheme) 0xFF212B26 else 0xFFFFFFFF)

    val BrandGreen: Color = Color(0xFF2D574F)

    val BrandGreenLight: Color = Color(0xFF376E64)

    val BrandGreenPale: Color = Color(0xFF7FAEA0)

    /**
     * This picks between two existing constants, so editing BrandGreen or BrandGreenPale changes
     * it too.
     */
    val BrandGreenInk: Color
        get() = if (darkTheme) BrandGreenPale else BrandGreen

    val BrandDark: Color = Color(0xFF14211D)

    val BrandPanel: Color = Color(0xFF1B2D28)

    val BrandMountain: Color = Color(0xFF244039)

    val BrandMountainFront: Color = Color(0xFF2D574F)

    val BrandGold: Color = Color(0xFFCDA061)

    val BrandGoldLight: Color = Color(0xFFFFD685)

    val BrandGoldEnd: Color = Color(0xFFF5AE45)

    val AccentDark: Color = Color(0xFFB88C4B)

    val ConversionText: Color = Color(0xFF3D1400)

    val Success: Color
        get() = Color(if (darkTheme) 0xFF6FAE8F else 0xFF5B9479)

    val Warning: Color = Color(0xFFD7A85C)

    val Error: Color = Color(0xFFB55B46)

    val Info: Color
        get() = Color(if (darkTheme) 0xFF7D9CBD else 0xFF5A7FA3)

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
     * This uses a getter but has no branch: the same color in both themes, built anew on each
     * read.
     */
    val IcCoolSolid: Color
        get() = Color(0xFF477C8F)

    val IcWarmSolid: Color
        get() = Color(0xFF9C6B2E)

    /**
     * The dark border is translucent, with alpha 0x14 = 20/255 ≈ 8% over near-white. The L keeps
     * both branches Long, so the if has one type.
     */
    val Border: Color
        get() = Color(if (darkTheme) 0x14FFFDF8L else 0xFFE5DBCA)

    val InverseText: Color = Color(0xFFFFFDF8)
}
