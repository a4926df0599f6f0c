package com.talvedor.lushu.android.features.profile

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsSpacing

@Composable
private fun SettingsToggleRow(
    title: String,
    subtitle: String,
    icon: PtlsFinalIcon,
    tone: SettingsIconTone,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    // The whole row is the toggle target and carries the Switch role, so a tap anywhere flips the
    // value and accessibility services announce one switch. When disabled, taps are ignored.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
            .padding(vertical = PtlsSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(PtlsSpacing.md),
    ) {
        SettingsIconTile(icon = icon, tone = tone, enabled = enabled)
        Column(modifier = Modifier.weight(1f)) {
            // Only the title dims when disabled; the subtitle is tertiary in both states.
            Text(
                text = title,
                color = if (enabled) PtlsColors.bodyText else PtlsColors.tertiaryText,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
            )
            Text(
                text = subtitle,
                color = PtlsColors.tertiaryText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Display only: it has no click handling and just mirrors checked and enabled.
        SettingsPillSwitch(checked = checked, enabled = enabled)
    }
}

@Composable
private fun SettingsPillSwitch(
    checked: Boolean,
    enabled: Boolean,
) {
    // When off, the track is translucent and tinted according to the theme.
    val trackColor by animateColorAsState(
        targetValue = if (checked) {
            PtlsColors.brandGreenLight
        } else {
            Color(if (PtlsColors.isDarkTheme) 0x33FFFFFF else 0x261A2D28)
        },
        label = "track",
    )
    // The 20dp knob keeps a 2.5dp inset inside the 42dp track: 42 - 20 - 2.5 = 19.5 when on.
    // Vertically, (25 - 20) / 2 = 2.5 centers it.
    val knobOffset by animateDpAsState(
        targetValue = if (checked) 19.5.dp else 2.5.dp,
        label = "knob",
    )
    // Disabled state fades track and knob together to 45% opacity.
    Box(
        modifier = Modifier
            .size(42.dp, 25.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .background(trackColor, CircleShape),
    ) {
        // The shadow is not clipped, so it can spread past the knob's bounds.
        Box(
            modifier = Modifier
                .offset(x = knobOffset, y = 2.5.dp)
                .size(20.dp)
                .shadow(2.dp, CircleShape, clip = false)
                .background(Color.White, CircleShape),
        )
    }
}
