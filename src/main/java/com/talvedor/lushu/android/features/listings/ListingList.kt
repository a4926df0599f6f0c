/*
 * Renders one listings section as a single lazy column whose rows are chosen from the section
 * state. Optional header rows come first: a status filter when a filter callback is given, and a
 * membership strip for benefits. Then exactly one of a loading card, an error retry row, an empty
 * card or the item rows is shown, in that order of precedence. A footer then shows either a
 * load-more retry row or a spinner that asks for the next page when it is composed. Taps on rows,
 * the strip and retry rows are passed back to the caller through callbacks.
 */
package com.talvedor.lushu.android.features.listings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.theme.PtlsColors

// List body: optional filter and membership strip, then loading, error, empty or item rows,
// followed by a load-more retry row or a paging indicator.
@Composable
fun ListingList(
    kind: ListingKind,
    state: ListingsViewModel.SectionState,
    items: List<ListingItem>,
    membershipStrip: BenefitMembershipStrip,
    filterStatus: ActivityStatus?,
    onFilterStatusChange: ((ActivityStatus?) -> Unit)?,
    onMembershipStripClick: () -> Unit,
    onRetry: () -> Unit,
    onActivityClick: (ListingItem) -> Unit,
    onBenefitClick: (ListingItem) -> Unit,
    onLoadMore: () -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize()
    ) {
        // A null callback hides the filter, so a caller turns the filter off by passing null
        // rather than by using a separate flag.
        if (onFilterStatusChange != null) {
            item {
                ActivityFilterSegmentedControl(filterStatus, onFilterStatusChange)
            }
        }
        // The strip is shown only for benefit lists, and only when its state is not Hidden.
        if (kind == ListingKind.Benefit && membershipStrip != BenefitMembershipStrip.Hidden) {
            item {
                BenefitMembershipStripCard(membershipStrip, onMembershipStripClick)
            }
        }
        // The order of these checks sets the precedence: loading first, then a full-section error,
        // then an empty list.
        if (state.isLoading) {
            item {
                ListingsLoadingCard()
            }
        } else if (state.error != null) {
            item {
                ListingsRetryText(text = state.error, onRetry = onRetry)
            }
        } else if (items.isEmpty() && !state.hasMorePages()) {
            item {
                ListingsEmptyCard()
            }
        } else {
            // Item ids are used as lazy keys, so ids must be unique within the list; Compose
            // rejects duplicate keys.
            items(
                items,
                key = { it.id }
            ) { item ->
                ListingListItem(
                    item = item,
                    onActivityClick = onActivityClick,
                    kind = kind,
                    onBenefitClick = onBenefitClick
                )
            }
        }
        // The footer is left out while the loading card or full error is shown, so there is never
        // both a full-section retry and a footer row.
        if (!state.isLoading && state.error == null) {
            state.loadMoreError?.let { loadMoreError ->
                item {
                    // Appends a fixed retry prompt to the error message, and tapping it reuses the
                    // section's onRetry.
                    ListingsRetryText(text = "$loadMoreError，点击重试", onRetry = onRetry)
                }
            }
            if (state.loadMoreError == null && state.hasMorePages()) {
                item(key = "listings-load-more") {
                    // Keyed on currentPage, so the spinner asks for a page once each time it is
                    // composed and again after each page change, for example after page 1 and then
                    // after page 2 while it stays in view.
                    LaunchedEffect(state.currentPage) {
                        onLoadMore()
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = PtlsColors.brandGreen,
                            strokeWidth = 2.dp
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ListingsRetryText(text: String, onRetry: () -> Unit) {
    // The whole padded width is the tap target, and it is announced as a button.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onRetry)
            .padding(16.dp),
        color = PtlsColors.secondaryText,
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
private fun ListingsLoadingCard() = Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
    CircularProgressIndicator()
}

@Composable
private fun ListingsEmptyCard() = Text(
    "暂无这个分区的内容",
    modifier = Modifier.fillMaxWidth().padding(32.dp),
    style = MaterialTheme.typography.bodyMedium,
)

/** One row: activities show their registration line; a tap goes to the kind's own callback. */
@Composable
private fun ListingListItem(
    item: ListingItem,
    onActivityClick: (ListingItem) -> Unit,
    kind: ListingKind,
    onBenefitClick: (ListingItem) -> Unit,
) = ListingCard(item = item, detailed = kind == ListingKind.Activity) {
    if (kind == ListingKind.Activity) onActivityClick(item) else onBenefitClick(item)
}
