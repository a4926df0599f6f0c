/*
 * Shows the summary at a given index as a list item. The headline comes from searchSummaryHeadline
 * and the supporting text from searchSummaryReason. Every row gets the same
 * summaryNotQuotableLabel as trailing content.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable

internal class Trip40SummaryItem(private val items: List<Trip40SourceSummary>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val summary = items[index]
        ListItem(
            headlineContent = searchSummaryHeadline(summary),
            supportingContent = searchSummaryReason(summary),
            trailingContent = summaryNotQuotableLabel,
        )
    }
}
