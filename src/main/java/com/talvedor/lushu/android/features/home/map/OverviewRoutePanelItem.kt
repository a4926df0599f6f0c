/*
 * Renders one route card for a lazy list row, chosen by index, with a fixed height and the select
 * and open callbacks passed straight through.
 */
package com.talvedor.lushu.android.features.home.map

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class OverviewRoutePanelItem(
    private val items: List<OverviewRouteItem>,
    private val selectedGuideId: Int?,
    private val onSelect: (OverviewRouteItem) -> Unit,
    private val onOpen: (Int) -> Unit,
    private val cardHeight: Dp,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // The null check means that when no guide is chosen, no card is marked selected, even one
        // whose guideId would compare equal to null.
        OverviewRouteCard(
            item = item,
            selected = selectedGuideId != null && item.guideId == selectedGuideId,
            onClick = onSelect,
            onView = onOpen,
            modifier = Modifier.height(cardHeight),
        )
    }
}
