/*
 * Renders one listing section as a light top bar over a lazy column. The column can hold activity
 * status chips and a membership strip, then exactly one body item chosen from the section state.
 * ListingList keeps no state of its own: the selected status comes from the caller, and a chip tap
 * only changes the list once the caller passes a new status back. A small extension maps a strip
 * value to its login or upsell callback.
 */
package com.talvedor.lushu.android.features.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.components.PtlsLightTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Dispatches a tap on the benefit membership strip to the matching callback.
private fun BenefitMembershipStrip.action(onLogin: () -> Unit, onUpsell: () -> Unit) {
    // Member and Hidden strips do nothing, so only Login and Upsell reach a callback.
    when (this) {
        BenefitMembershipStrip.Login -> onLogin()
        BenefitMembershipStrip.Upsell -> onUpsell()
        BenefitMembershipStrip.Member,
        BenefitMembershipStrip.Hidden -> Unit
    }
}

@Composable
private fun ListingList(
    title: String,
    state: ListingsViewModel.SectionState,
    kind: ListingKind,
    status: ActivityStatus? = null,
    onStatus: ((ActivityStatus?) -> Unit)? = null,
    strip: BenefitMembershipStrip = BenefitMembershipStrip.Hidden,
    onLogin: () -> Unit = {},
    onItemSelected: (String) -> Unit,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    onAction: (String) -> Unit = {},
) {
    // Items are filtered by status only when a status filter callback is provided.
    val items = if (onStatus != null) visibleActivityItems(state.items, status) else state.items
    Column(modifier = Modifier.fillMaxSize().background(PtlsColors.secondaryBackground), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PtlsLightTopBar(title)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Chips depend only on the kind, so they still appear when onStatus is null. In that
            // case their taps are dropped by the safe call.
            if (kind == ListingKind.Activity) {
                item(key = "activity-status-chips") {
                    ActivityStatusFilter(selected = status, onSelected = { onStatus?.invoke(it) })
                }
            }
            // The strip's name is the item key, so Login and Upsell strips get different keys.
            if (strip != BenefitMembershipStrip.Hidden) {
                item(key = strip.name) { BenefitMembershipStripView(strip, onLogin) }
            }
            when {
                // Branch order sets the priority: loading, then error, then empty, then items. For
                // example, if isLoading is true and errorMessage is set, only the spinner shows.
                state.isLoading -> item(key = "loading") { PtlsLoadingState(modifier = Modifier.fillParentMaxSize()) }
                state.errorMessage != null -> item(key = "error") { PtlsErrorState(state.errorMessage, Icons.Rounded.ErrorOutline, modifier = Modifier.fillParentMaxSize(), buttonTitle = "重新加载", onRetry = onRetry) }
                // The key includes the filter's wire value, so each filtered empty state is its
                // own item. When a filter is set, the button clears it by passing null to
                // onStatus.
                items.isEmpty() -> item(key = status?.let { "empty-${it.wireValue}" } ?: "empty") {
                    PtlsEmptyState(
                        Icons.Rounded.Search, if (status == null) "暂无这个分区的内容" else "暂无${status.label}活动", modifier = Modifier.fillParentMaxSize(),
                        buttonTitle = if (status != null) "查看全部活动" else null, onButtonClick = if (status != null) ({ onStatus?.invoke(null) }) else null)
                }
                else -> item(key = "items") { ListingGrid(items, kind, onRefresh, onAction, onItemSelected, onRetry, state.hasMore) }
            }
        }
    }
}
