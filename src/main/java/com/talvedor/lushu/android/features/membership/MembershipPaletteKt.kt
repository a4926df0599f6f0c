/*
 * Builds the light and dark membership palettes and shares one through a composition local, so
 * composables read colors from LocalMembershipPalette instead of picking them. The JVM name keeps
 * Java callers on MembershipPaletteKt rather than the default MembershipPaletteKtKt.
 */
@file:JvmName("MembershipPaletteKt")

package com.talvedor.lushu.android.features.membership

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * With no provider, readers get the light palette; because the local is static, changing the
 * provided value recomposes the whole provided subtree.
 */
val LocalMembershipPalette: ProvidableCompositionLocal<MembershipPalette> = staticCompositionLocalOf {
    membershipPalette(dark = false)
}

fun membershipPalette(dark: Boolean): MembershipPalette =
    if (dark) {
        MembershipPalette(
            isDark = true,
            background = Color(0xFF121815),
            surface = Color(0xFF1B2420),
            raisedSurface = Color(0xFF212B26),
            bodyText = Color(0xFFF2EDE3),
            secondaryText = Color(0xFFB8B1A4),
            accent = Color(0xFF7FAEA0),
        )
    } else {
        MembershipPalette(
            isDark = false,
            background = Color(0xFFFBF7EF),
            surface = Color(0xFFF6F1E7),
            raisedSurface = Color.White,
            bodyText = Color(0xFF1F1D1A),
            secondaryText = Color(0xFF4C4842),
            accent = Color(0xFF2D574F),
        )
    }
