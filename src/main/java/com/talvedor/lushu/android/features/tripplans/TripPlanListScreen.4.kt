package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

// A stat column (value over label), its thin vertical divider, and the helper that picks
// the accent colour for the stat value.

@Composable
private fun RowScope.PlanListStat(
    value: String,
    label: String,
) {
    // weight(1f) gives every stat in the row an equal share of the width, which is why this needs
    // a RowScope receiver.
    Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value,
            color = planListAccent(),
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold
        )
        // Labels are held to one line so a long label cannot make its column taller than its
        // neighbours.
        Text(
            text = label,
            color = PtlsColors.TertiaryText,
            fontSize = 12.sp,
            maxLines = 1
        )
    }
}

@Composable
private fun PlanListStatDivider() {
    // The divider is 1dp wide and 34dp tall, drawn in the brand panel colour at 10% opacity.
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(34.dp)
            .background(PtlsColors.BrandPanel.copy(alpha = 0.10f))
    )
}

/**
 * Dark theme swaps BrandGreen for a fixed lighter colour. The theme flag is read on every call, so
 * the value always matches the current theme.
 */
private fun planListAccent(): Color =
    if (PtlsColors.isDarkTheme) Color(0xFF7FAEA0) else PtlsColors.BrandGreen
