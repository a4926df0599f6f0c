/*
 * Chooses where an overlay label sits around an anchor point. Candidates are tried in list order,
 * and the first one whose box stays inside the viewport, less the safe-area insets and margin,
 * wins; if none fits, the result is Hidden.
 */
package com.talvedor.lushu.android.core.map

object MapFloatingOverlayPlacementPolicy {
    fun resolve(
        anchorX: Float,
        anchorY: Float,
        viewportWidth: Int,
        viewportHeight: Int,
        candidates: List<MapOverlayCandidate>,
        safeArea: MapSafeAreaPixels
    ): MapLabelPlacement {
        // A zero or negative viewport size hides the overlay without testing any candidate.
        if (viewportWidth <= 0 || viewportHeight <= 0) return MapLabelPlacement.Hidden
        return candidates.firstOrNull { candidate ->
            candidate.placement != MapLabelPlacement.Hidden &&
                fits(anchorX, anchorY, viewportWidth, viewportHeight, candidate, safeArea)
        }?.placement ?: MapLabelPlacement.Hidden
    }

    private fun fits(
        anchorX: Float,
        anchorY: Float,
        viewportWidth: Int,
        viewportHeight: Int,
        candidate: MapOverlayCandidate,
        safeArea: MapSafeAreaPixels
    ): Boolean {
        // anchorX and anchorY are fractions of the box: a width of 100 with anchorX 0.5 at x = 300
        // spans 250 to 350.
        val left = anchorX - candidate.width * candidate.anchorX
        val top = anchorY - candidate.height * candidate.anchorY
        val right = left + candidate.width
        val bottom = top + candidate.height
        return left >= safeArea.start + safeArea.margin &&
            right <= viewportWidth - safeArea.end - safeArea.margin &&
            top >= safeArea.top + safeArea.margin &&
            bottom <= viewportHeight - safeArea.bottom - safeArea.margin
    }
}
