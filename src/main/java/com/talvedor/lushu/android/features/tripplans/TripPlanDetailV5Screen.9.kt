package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

// This file holds part of the TripPlanDetailV5Screen file's top-level functions: small state
// helpers for the stop summary row, and the hint shown on a day that has no stops yet.

private fun stopSummaryRowExpanded(expandedState: MutableState<Boolean>): Boolean =
    expandedState.value

/**
 * Writing the MutableState value recomposes every composable that reads it, including those
 * reading through stopSummaryRowExpanded.
 */
private fun setStopSummaryRowExpanded(expandedState: MutableState<Boolean>, expanded: Boolean) {
    expandedState.value = expanded
}

/**
 * Collapses the row before running onDismiss, so the callback already sees the expanded state as
 * false.
 */
private fun onStopSummaryRowDismiss(onDismiss: () -> Unit, expandedState: MutableState<Boolean>) {
    setStopSummaryRowExpanded(expandedState, false)
    onDismiss()
}

@Composable
private fun TripPlanBlankEmptyDayHint() {
    // Background comes before padding, so the tinted shape also covers the 12dp inset around the
    // content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = PtlsColors.brandGreen.copy(alpha = 0.1f),
                shape = PtlsShapes.large,
            )
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so accessibility services skip it and read only the two texts
        // beside it.
        Icon(
            imageVector = Icons.Filled.Star,
            contentDescription = null,
            tint = PtlsColors.brandGreen,
        )
        Column {
            Text(
                text = "不知道怎么规划？加点页帮你起步",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = PtlsColors.bodyText,
            )
            Text(
                text = "搜索店名或地点，就能加进这一天。",
                fontSize = 12.sp,
                color = PtlsColors.secondaryText,
            )
        }
    }
}
