package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsSpacing

@Composable
private fun SettingsDivider() {
    HorizontalDivider(color = PtlsColors.Border.copy(alpha = 0.55f))
}

@Composable
private fun SettingsRow(
    title: String,
    icon: PtlsFinalIcon,
    tone: SettingsIconTone,
    onClick: () -> Unit,
    subdued: Boolean = false,
    subtitle: String? = null,
    detail: String? = null
) {
    // Padding comes after clickable, so the touch target includes the vertical padding, not just
    // the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = PtlsSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(PtlsSpacing.lg)
    ) {
        // The tile's flag is the inverse of subdued, so a subdued row also dims its icon.
        SettingsIconTile(icon, tone, !subdued)
        // Weight 1f takes the leftover width, pushing the detail text and chevron to the trailing
        // edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = title,
                color = if (subdued) PtlsColors.TertiaryText else PtlsColors.BodyText,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
            )
            if (subtitle != null) {
                Text(text = subtitle, color = PtlsColors.TertiaryText, style = MaterialTheme.typography.bodySmall)
            }
        }
        // A null detail adds nothing, so no extra spacedBy gap appears before the chevron.
        if (detail != null) {
            Text(text = detail, color = PtlsColors.TertiaryText, style = MaterialTheme.typography.bodySmall)
        }
        // 尾部 chevron：每一行都无条件画出。
        PtlsFinalIcon(PtlsFinalIcon.Chevron, Modifier.size(11.dp), PtlsColors.Text4)
    }
}
