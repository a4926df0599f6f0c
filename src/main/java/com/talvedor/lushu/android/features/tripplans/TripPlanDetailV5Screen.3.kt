package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Tab strip of the trip plan detail screen: one clickable column per tab,
// with the selected tab's label and underline in the brand colour.
@Composable
private fun TripPlanDetailTabs(
    tab: TripPlanDetailTab,
    onTabSelected: (TripPlanDetailTab) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.secondaryBackground),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Tabs follow the enum's declaration order, and weight(1f) gives each an equal share of
        // the row width. Clicking the already selected tab still calls onTabSelected.
        TripPlanDetailTab.entries.forEach { item ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onTabSelected(item) }
                    .padding(top = 9.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only the entry equal to tab gets the brand colour and bold weight.
                Text(
                    text = item.label,
                    color = if (item == tab) PtlsColors.brandGreenInk else PtlsColors.secondaryText,
                    fontWeight = if (item == tab) FontWeight.Bold else FontWeight.Normal
                )
                Spacer(modifier = Modifier.height(7.dp))
                // Drawn for every tab, transparent unless selected, so all columns keep the same
                // height and labels don't shift when the selection moves.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(
                            if (item == tab) PtlsColors.brandGreenInk else Color.Transparent
                        )
                )
            }
        }
    }
}
