/*
 * Draws one row for a source summary, with its headline and reason taken from the summary.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable

class Trip40SearchSummaryRow(
  private val items: List<Any?>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val summary = items[index] as Trip40SourceSummary
    // The trailing slot shows the same fixed label for every summary.
    ListItem(
      headlineContent = searchSummaryHeadline(summary),
      supportingContent = searchSummaryReason(summary),
      trailingContent = summaryNotQuotableLabel,
    )
  }
}
