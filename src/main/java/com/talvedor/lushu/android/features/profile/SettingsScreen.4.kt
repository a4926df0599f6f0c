package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.core.config.DisplayPreferenceStore
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation
import com.talvedor.lushu.android.ui.theme.PtlsShapes
import com.talvedor.lushu.android.ui.theme.PtlsSpacing

/**
 * The first color is the same hue as the second at alpha 0x24 (36/255, about 14%); the second is
 * fully opaque.
 */
private val SettingsBerryTone = SettingsIconTone(Color(0x248E6A8A), Color(0xFF8E6A8A))

@Composable
private fun SettingsSectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = PtlsSpacing.sm, top = PtlsSpacing.sm),
        style = MaterialTheme.typography.labelSmall.copy(
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        ),
        color = PtlsColors.tertiaryText
    )
}

@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    // Padding comes after shadow and background, so the card surface fills the whole box and only
    // the content is inset.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(PtlsElevation.soft, PtlsShapes.large)
            .background(PtlsColors.raisedSurface, PtlsShapes.large)
            .padding(horizontal = PtlsSpacing.lg, vertical = PtlsSpacing.xs),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

@Composable
private fun SettingsAppearanceRow(
    appearance: DisplayPreferenceStore.Appearance,
    onSelect: (DisplayPreferenceStore.Appearance) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = PtlsSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(PtlsSpacing.md)
    ) {
        SettingsIconTile(PtlsFinalIcon.Moon, SettingsBerryTone)
        // Weight 1f gives the label all width left after the tile and the fixed 172.dp selector,
        // which keeps the selector pushed to the row's end.
        Text(
            text = "外观",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
            color = PtlsColors.bodyText
        )
        AppearanceSelector(
            appearance,
            onSelect,
            Modifier.width(172.dp)
        )
    }
}
