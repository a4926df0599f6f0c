package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.core.config.DisplayPreferenceStore
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Segmented row of choices for the display appearance; each segment is
// weighted by the length of its label.
@Composable
private fun AppearanceSelector(
    appearance: DisplayPreferenceStore.Appearance,
    onSelect: (DisplayPreferenceStore.Appearance) -> Unit,
    modifier: Modifier = Modifier,
) {
    val options =
        listOf(
            DisplayPreferenceStore.Appearance.Light to "浅色",
            DisplayPreferenceStore.Appearance.Dark to "深色",
            DisplayPreferenceStore.Appearance.System to "跟随系统",
        )
    Row(
        modifier =
            modifier
                .background(
                    PtlsColors.secondaryBackground,
                    RoundedCornerShape(10.dp),
                ).padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each segment is highlighted and tinted only when its appearance equals the current one,
        // so exactly one segment stands out; onSelect is called even when the already selected
        // segment is tapped.
        for ((optionAppearance, label) in options) {
            // Weight uses the label's character count: 2, 2 and 4 give the last segment half the
            // width left after the 2.dp gaps, and each of the others a quarter.
            Box(
                modifier =
                    Modifier
                        .weight(label.length.toFloat())
                        .background(
                            if (appearance == optionAppearance) PtlsColors.raisedSurface else Color.Transparent,
                            RoundedCornerShape(6.dp),
                        ).clickable { onSelect(optionAppearance) }
                        .padding(vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Labels never wrap, so a label wider than its segment stays on one line.
                Text(
                    text = label,
                    color =
                        if (appearance == optionAppearance) {
                            PtlsColors.brandGreenInk
                        } else {
                            PtlsColors.tertiaryText
                        },
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
