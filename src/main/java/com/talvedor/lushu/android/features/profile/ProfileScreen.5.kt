package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsSymbol
import com.talvedor.lushu.android.ui.components.PtlsSymbolIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation

/**
 * Returns a composable taking a modifier so the caller decides size and placement; the tint is
 * always brandGreenLight.
 */
private fun vectorIcon(
    icon: ImageVector,
    contentDescription: String? = null
): @Composable (modifier: Modifier) -> Unit {
    return { modifier -> Icon(icon, contentDescription = contentDescription, modifier = modifier, tint = PtlsColors.brandGreenLight) }
}

/**
 * Unlike the other icon helpers, the tint can be overridden and defaults to brandGreen.
 */
private fun symbolIcon(
    symbol: PtlsSymbol,
    tint: Color = PtlsColors.brandGreen
): @Composable (modifier: Modifier) -> Unit {
    return { modifier -> PtlsSymbolIcon(symbol = symbol, tint = tint, modifier = modifier) }
}

// Soft shadow, clipped card surface and a thin outline that follows the theme.
private fun Modifier.profileCard(shape: Shape): Modifier {
    // Shadow must come before clip: with clip = false it draws outside the shape, and a clip
    // applied earlier would cut it away. Background and border follow the clip so they stay inside
    // the shape.
    return this
        .shadow(
            elevation = PtlsElevation.soft,
            shape = shape,
            clip = false,
            ambientColor = Color(0x142B2418),
            spotColor = Color(0x142B2418),
        )
        .clip(shape)
        .background(PtlsColors.surfaceCard)
        .border(
            width = 1.dp,
            color = if (PtlsColors.isDarkTheme) PtlsColors.border else Color(0x141A2D28),
            shape = shape,
        )
}

private fun finalIcon(icon: PtlsFinalIcon): @Composable (modifier: Modifier) -> Unit {
    return {
        modifier ->
        PtlsFinalIcon(
            icon = icon,
            modifier = modifier,
            tint = PtlsColors.brandGreenLight,
        )
    }
}

@Composable
private fun ProfileFeatureGroup(
    title: String,
    features: List<ProfileFeature>
) {
    // An empty features list yields no rows, so only the title is shown.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = title,
            color = PtlsColors.bodyText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 2.dp)
        )
        // Tiles are laid out two per row.
        features.chunked(2).forEach { rowFeatures ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chunk holds one tile when the count is odd, so that tile takes weight 1f alone
                // and stretches across the full row width rather than half.
                rowFeatures.forEach { feature ->
                    ProfileFeatureTile(
                        feature = feature,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
