/*
 * Checks the camera and overlay rules against a safe area given in pixels. These cover fit
 * padding, cluster split zoom, shifting the camera target for uneven insets, choosing a label
 * placement, and the GCJ-02 offset. The safe helper passes its sides in MapSafeAreaPixels' own
 * order.
 */
package com.talvedor.lushu.android.core.map

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MapCameraRulesTest {
    private fun safe(top: Float = 0f, end: Float = 0f, bottom: Float = 0f, start: Float = 0f, margin: Float = 0f) =
        MapSafeAreaPixels(top, end, bottom, start, margin)

    @Test
    fun fitPaddingAddsTheSafeAreaAndScalesAnAxisDownToItsShare() {
        // 400 + 500 exceed 70% of 1000, so both scale by 7/9; a negative side counts as zero.
        assertEquals(MapCameraPadding(311, 0, 388, 0), cameraFitPadding(safe(top = -50f, end = 500f, start = 400f), 0, 1000, 0))
        // With a base of 24, each side gets 24 plus its inset: top 100 gives 124, and bottom -10
        // counts as 0. From both cases the padding lists start, top, end and bottom, and a scaled
        // 388.9 truncates to 388.
        assertEquals(MapCameraPadding(24, 124, 24, 24), cameraFitPadding(safe(top = 100f, bottom = -10f), 24))
    }

    @Test
    fun clusterSplitZoomGrowsTheSpanToHalfTheViewButNeverPastTheCap() {
        // 125 px must grow fourfold to reach half of 1000, which is two zoom levels: 10 becomes
        // 12.
        assertEquals(12f, clusterSplitZoom(10f, memberSpanPx = 125f, visibleSpanPx = 1000f, maxZoom = 18f), 1e-4f)
        // A span already past half the view still gains one level.
        assertEquals(11f, clusterSplitZoom(10f, memberSpanPx = 900f, visibleSpanPx = 1000f, maxZoom = 18f), 1e-4f)
        // 17.5 plus two levels would be 19.5, which the cap of 18 stops.
        assertEquals(18f, clusterSplitZoom(17.5f, memberSpanPx = 125f, visibleSpanPx = 1000f, maxZoom = 18f), 1e-4f)
    }

    @Test
    fun aLargerBottomInsetMovesTheCameraTargetSouth() {
        // The insets differ by 200 px, so the visible centre moves 100 px, or 1000 m at 10 m per
        // pixel, south; equal insets move nothing.
        val (lat, lng) = visibleCenterCameraTarget(30.0, 104.0, safe(bottom = 200f), metersPerPixel = 10.0)
        assertEquals(30.0 - 100 * 10.0 / METERS_PER_DEGREE_LAT, lat, 1e-9)
        assertEquals(104.0, lng, 1e-9)
        assertEquals(30.0 to 104.0, visibleCenterCameraTarget(30.0, 104.0, safe(top = 80f, bottom = 80f), 10.0))
    }

    @Test
    fun overlayPlacementTakesTheFirstCandidateInsideTheSafeArea() {
        val right = MapOverlayCandidate(MapLabelPlacement.Default, 200, 50, 0.1f, 0.5f)
        val left = MapOverlayCandidate(MapLabelPlacement.HorizontalFlip, 200, 50, 0.9f, 0.5f)
        val policy = MapFloatingOverlayPlacementPolicy
        assertEquals(MapLabelPlacement.Default, policy.resolve(300f, 300f, 1000, 800, listOf(right, left), safe(margin = 8f)))
        // Near the right edge the default label would cross the 100 px end inset.
        assertEquals(MapLabelPlacement.HorizontalFlip, policy.resolve(800f, 300f, 1000, 800, listOf(right, left), safe(end = 100f)))
        assertEquals(MapLabelPlacement.Hidden, policy.resolve(800f, 300f, 1000, 800, listOf(right), safe(end = 100f)))
        // A viewport of zero width fits no candidate.
        assertEquals(MapLabelPlacement.Hidden, policy.resolve(300f, 300f, 0, 800, listOf(right, left), safe()))
    }

    @Test
    fun gcjOffsetAppliesInChinaOnlyAndInvertsBack() {
        val shifted = CoordinateTransform.wgs84ToGcj02(39.9, 116.4)
        // The shift is turned into metres, with the longitude part scaled by the cosine of the
        // latitude.
        val metres = Math.hypot((shifted.latitude - 39.9) * METERS_PER_DEGREE_LAT, (shifted.longitude - 116.4) * METERS_PER_DEGREE_LAT * Math.cos(Math.toRadians(39.9)))
        assertTrue("offset $metres m", metres in 100.0..1000.0)
        val back = CoordinateTransform.gcj02ToWgs84(shifted.latitude, shifted.longitude)
        assertEquals(39.9, back.latitude, 1e-7)
        assertEquals(116.4, back.longitude, 1e-7)
        // A point outside China comes back exactly unchanged.
        assertEquals(48.85, CoordinateTransform.wgs84ToGcj02(48.85, 2.35).latitude, 0.0)
    }
}
