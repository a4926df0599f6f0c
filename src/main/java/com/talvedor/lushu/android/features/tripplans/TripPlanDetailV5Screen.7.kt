package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

// The DetailMetric composable draws a bold title above a smaller
// secondary line inside a weighted column within a row.
@Composable
private fun RowScope.DetailMetric(title: String, subtitle: String) {
    // Weight 1f gives each DetailMetric in the row an equal share of width whatever its text
    // length, and Modifier.weight is only reachable inside RowScope, hence the receiver.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = PtlsColors.brandGreenInk,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        // Centring keeps this line under the title when their widths differ.
        Text(
            text = subtitle,
            color = PtlsColors.tertiaryText,
            fontSize = 11.sp,
        )
    }
}
