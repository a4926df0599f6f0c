/*
 * Draws a three-step horizontal progress bar for the gifting flow, in which the 1-based
 * currentStep decides the colours of each step and connector. GiftProgress places three GiftStep
 * columns in one Row, with a GiftStepConnector line between each pair. Each step compares its own
 * index with currentStep to decide whether it is active, done or pending. The connectors are
 * RowScope extensions, so they can use weight to share the leftover row width.
 */
package com.talvedor.lushu.android.features.gifting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
fun GiftProgress(currentStep: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        GiftStep(index = 1, label = "选线路", current = currentStep)
        // This connector turns green once currentStep is 2 or more, which is when step 1 counts as
        // done.
        GiftStepConnector(completed = currentStep > 1)
        GiftStep(index = 2, label = "确认", current = currentStep)
        GiftStepConnector(completed = currentStep > 2)
        GiftStep(index = 3, label = "发给朋友", current = currentStep)
    }
}

@Composable
private fun GiftStep(index: Int, label: String, current: Int) {
    // For example, with currentStep 2, step 1 is done and shows a check mark, step 2 is active and
    // shows its number on green, and step 3 stays grey. A currentStep of 0 leaves all three steps
    // pending, and 4 or more marks all three done.
    val active = index == current
    val done = index < current
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(
                    color = if (active || done) PtlsColors.brandGreen else PtlsColors.surfaceSoft,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (done) "✓" else index.toString(),
                color = if (active || done) Color.White else PtlsColors.tertiaryText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Only the active step gets a green label, while done steps keep the grey label text.
        Text(
            text = label,
            color = if (active) PtlsColors.brandGreen else PtlsColors.tertiaryText,
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun RowScope.GiftStepConnector(completed: Boolean) = Box(
    modifier = Modifier
        .weight(1f)
        .padding(horizontal = 6.dp, vertical = 0.dp)
        .height(1.dp)
        .background(if (completed) PtlsColors.brandGreen else PtlsColors.border),
)
