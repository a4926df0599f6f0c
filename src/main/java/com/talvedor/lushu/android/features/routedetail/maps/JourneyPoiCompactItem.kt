/*
 * Renders one lazy-list item as a compact POI card. It reads the point at the given index and
 * derives its sequence from the supported points, its category from its POI type, and a subtitle
 * from the point, category and distance label. It passes these to the card with a click action
 * bound to that point.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class JourneyPoiCompactItem(
    private val items: List<RoutePoiPoint>,
    private val supportedPoints: List<RoutePoiPoint>,
    private val palette: JourneyMapPalette,
    private val largeTextLayout: Boolean,
    private val distanceLabels: Map<String, String>,
    private val onPoiClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside the list throws here, so the list must be the one the lazy list was
        // sized from.
        val point = items[index]
        val sequence = journeyPoiSequence(supportedPoints, point)
        val category = journeyPoiCategory(point.poiType)
        // A point with no entry for its id yields null, and that null goes to the subtitle
        // builder.
        val distanceLabel = distanceLabels[point.id]
        val subtitle = journeyPoiCardSubtitle(point, category, distanceLabel)
        // Keyed on both the callback and the point, so recompositions reuse one action object
        // until either of them changes.
        val onClick = remember(onPoiClick, point) {
            PoiClickAction(onPoiClick, point)
        }
        JourneyPoiCompactCard(
            sequence = sequence,
            point = point,
            palette = palette,
            largeTextLayout = largeTextLayout,
            subtitle = subtitle,
            onClick = onClick,
        )
    }
}
