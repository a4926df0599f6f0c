package com.talvedor.lushu.android.features.tripplans

private class ToggleChecklistAction(
    private val viewModel: TripPlanDetailViewModel,
    private val plan: TripPlanItem,
    private val item: TripPlanChecklistItem,
) : () -> Unit {
    override fun invoke() {
        // Only the plan id is passed, together with the whole checklist item.
        viewModel.toggleChecklist(plan.id, item)
    }
}
