package com.talvedor.lushu.android.core.map

import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng

private class AnnotationCenterDistanceComparator<T>(
    private val map: AMap,
    private val view: MapView,
) : Comparator<T> {
    /**
     * Orders items nearest the view center first. Any item that is not a MapAnnotation throws
     * ClassCastException.
     */
    override fun compare(first: T, second: T): Int {
        return compareValues(
            annotationCenterDistance(first as MapAnnotation),
            annotationCenterDistance(second as MapAnnotation),
        )
    }

    // Expanded annotations sort before all others.
    private fun annotationCenterDistance(annotation: MapAnnotation): Long =
        if (annotation.expanded) {
            -1L
        } else {
            annotationCenterDistance(annotation.latitude, annotation.longitude)
        }

    private fun annotationCenterDistance(latitude: Double, longitude: Double): Long {
        val annotationPoint = map.projection.toScreenLocation(LatLng(latitude, longitude))
        val viewCenterX = view.width / 2
        val viewCenterY = view.height / 2
        // Long keeps the squares from overflowing Int; for example, 50000² is 2.5e9.
        val deltaX = (annotationPoint.x - viewCenterX).toLong()
        val deltaY = (annotationPoint.y - viewCenterY).toLong()
        // The squared distance keeps the same order as the true distance, so no square root is
        // needed.
        return deltaX * deltaX + deltaY * deltaY
    }
}
