package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * The busy label wins over the checked state while busyKey equals "check-" plus this item's id,
 * e.g. "check-7".
 */
@Composable
private fun RowScope.ChecklistButtonLabel(
    item: TripPlanChecklistItem,
    mutation: State<TripPlanMutationState>,
) {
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
