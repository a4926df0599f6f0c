package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class RoutePickerItemContent(
    private val items: List<TripPlanWizardRoute>,
    private val state: TripPlanWizardState,
    private val viewModel: TripPlanWizardViewModel,
) {
    /**
     * The scope is part of the item signature but is not used here.
     */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val route = items[index]
        // A card shows as selected only when its id equals selectedRouteId.
        OfficialRouteCard(route, route.id == state.selectedRouteId, { viewModel.selectRoute(route.id) })
    }
}
