/*
 * Renders one POI candidate row for a lazy list: the title, an optional joined subtitle, and an
 * add button. Clicking only writes the candidate into the shared selectedPoi state; the holder of
 * that state acts on it. The button is disabled while the mutation state has a busyKey or the
 * candidate is already in the plan.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.talvedor.lushu.android.ui.theme.PtlsColors

class TripPlanDetailItem(
    private val items: List<TripPlanPoiCandidate>,
    private val selectedPoi: MutableState<TripPlanPoiCandidate?>,
    private val mutation: State<TripPlanMutationState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws.
        val item = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = item.title)
                // Blank parts are dropped, so type "Museum", a blank day title and address "X"
                // give "Museum · X"; all blank leaves an empty string and no second Text.
                val subtitle = listOf(item.poiType, item.originalDayTitle, item.address)
                    .filter { !it.isBlank() }
                    .joinToString(" · ")
                if (subtitle.isNotEmpty()) {
                    Text(subtitle, color = PtlsColors.secondaryText)
                }
            }
            TextButton(
                onClick = {
                    selectedPoi.value = item
                },
                enabled = !item.isAlreadyInPlan &&
                    mutation.value.busyKey == null,
            ) {
                Text(if (item.isAlreadyInPlan) "已加入" else "加入")
            }
        }
    }
}
