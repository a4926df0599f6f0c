/*
 * Renders one checklist row in a lazy list: a text showing done or pending status, category and
 * title, plus a button that toggles the item through the view model. The row and its label both
 * read the shared mutation state. Every toggle button is disabled while any mutation is busy, and
 * only this item's label shows the saving text.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Row content for one checklist item of the trip plan detail list.
private class TripPlanChecklistItemContent(
    private val items: List<Any>,
    private val viewModel: TripPlanDetailViewModel,
    private val plan: TripPlanItem,
    private val mutationDelegate: State<TripPlanMutationState>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the entry at this index is not a TripPlanChecklistItem, so only
        // checklist indices may be routed here.
        val item = items[index] as TripPlanChecklistItem
        val state = mutationDelegate.value
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "${if (item.checked) "已完成" else "待完成"} · ${item.category} · ${item.title}",
                modifier = Modifier.weight(1f),
            )
            // Enabled only when busyKey is null, so one pending mutation of any kind blocks all
            // toggle buttons.
            TextButton(
                onClick = remember(viewModel, plan, item) {
                    ToggleChecklistAction(viewModel, plan, item)
                },
                enabled = state.busyKey == null,
            ) {
                ChecklistButtonLabel(item, mutationDelegate)
            }
        }
    }
}

private class ToggleChecklistAction(
    private val viewModel: TripPlanDetailViewModel,
    private val plan: TripPlanItem,
    private val item: TripPlanChecklistItem,
) : () -> Unit {
    override fun invoke() {
        // Sends the item captured when the row was built, so the toggle acts on the state the row
        // last rendered.
        viewModel.toggleChecklist(plan.id, item)
    }
}

@Composable
private fun RowScope.ChecklistButtonLabel(
    item: TripPlanChecklistItem,
    mutation: State<TripPlanMutationState>,
) {
    // The busy check wins over checked: item id 7 with busyKey "check-7" shows the saving label
    // even when checked.
    Text(
        if (mutation.value.busyKey == "check-${item.id}") {
            "保存中"
        } else if (item.checked) {
            "撤销"
        } else {
            "完成"
        },
    )
}
