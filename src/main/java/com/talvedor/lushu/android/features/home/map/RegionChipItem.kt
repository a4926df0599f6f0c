/*
 * Draws one region chip per lazy list index, labelled with the region's name and route count, and
 * marked selected when its name equals selected.
 */
package com.talvedor.lushu.android.features.home.map

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class RegionChipItem(
    private val items: List<OverviewRegion>,
    private val selected: String?,
    private val onSelect: (String?) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val region = items[index]
        // For example, a region named North with routeCount 3 shows the label "North 3".
        RegionChip(
            label = "${region.name} ${region.routeCount}",
            selected = region.name == selected,
            // Tapping the selected chip again clears the selection.
            onClick = remember(onSelect, region, selected) {
                {
                    // The remember keys rebuild this lambda whenever selected changes, so the
                    // comparison always uses the current selection.
                    onSelect(if (region.name == selected) null else region.name)
                }
            },
        )
    }
}
