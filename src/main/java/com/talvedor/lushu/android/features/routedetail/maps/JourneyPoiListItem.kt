/*
 * Renders one lazy-list item as a POI list row. It reads the point at the given index, derives its
 * sequence from the supported points and looks up its distance label. It passes these to the row
 * with a detail action bound to that point.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class JourneyPoiListItem(
    private val items: List<RoutePoiPoint>,
    private val supportedPoints: List<RoutePoiPoint>,
    private val palette: JourneyMapPalette,
    private val distanceLabels: Map<String, String>,
    private val onPoiDetail: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val point = items[index]
        val sequence = journeyPoiSequence(supportedPoints, point)
        // Gives null when the point's id has no label entry.
        val distanceLabel = distanceLabels[point.id]
        // Reused across recompositions until the callback or the point changes.
        val onDetailClick = remember(onPoiDetail, point) {
            PoiDetailClickAction(onPoiDetail, point)
        }
        JourneyPoiListRow(
            sequence = sequence,
            point = point,
            palette = palette,
            distanceLabel = distanceLabel,
            onDetailClick = onDetailClick,
        )
    }
}
