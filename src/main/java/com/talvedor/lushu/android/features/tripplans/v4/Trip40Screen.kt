/*
 * Opens the cloud editor host for a plan, passing the numeric id as its decimal string (42 becomes
 * "42") along with the back, checklist, text and action callbacks.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.Composable
import com.talvedor.lushu.android.features.tripplans.TripPlanDetailViewModel

@Composable
fun Trip40Screen(
    planId: Long,
    model: TripPlanDetailViewModel,
    onBack: () -> Unit,
    onDay: (Long, Long?, Boolean) -> Unit,
    onChecklist: () -> Unit,
    onText: (String) -> Unit = {},
    onAction: () -> Unit = {},
) {
    Trip40CloudEditorHost(planId.toString(), onBack, onChecklist, onText, onAction)
}
