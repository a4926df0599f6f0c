/*
 * Draws one filter chip per entry in a lazy list, using the entry's first value as the label and
 * its second as the filter it selects. Selection and enablement are read from the shared UI state
 * on each composition, and clicks go to a select action built from the controller.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

private class CommerceOrdersItemContent(
    source: List<Pair<String, String?>>,
    controller: CommerceController,
    state: State<CommerceOrdersUiState>,
) : @Composable LazyItemScope.(Int) -> Unit {
    private val entries: List<Pair<String, String?>> = source
    private val controller: CommerceController = controller
    private val state: State<CommerceOrdersUiState> = state

    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val pair = entries[index]
        // A null second value matches a null filter, so that chip is selected when no filter is
        // set; its test tag then uses ALL.
        val selected = this.state.value.filter == pair.second
        val onClick =
            remember(this.controller, pair.second) {
                CommerceOrdersFilterSelectAction(controller, pair.second)
            }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = CommerceOrdersFilterChipLabel(pair.first),
            modifier =
                Modifier
                    .heightIn(min = 44.dp)
                    .testTag("commerce_filter_${pair.second ?: "ALL"}"),
            enabled =
                this.state.value.let {
                    !it.busy && !it.loading && !it.paymentBusy
                },
        )
    }
}
