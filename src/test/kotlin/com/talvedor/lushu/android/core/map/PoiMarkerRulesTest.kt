/*
 * Checks the POI visual rules. These map type codes to specs and decide when a spec labels itself,
 * with TicketScenic adding " · 门票". They also cover how clusters show their count and pick a
 * representative, how route group colours and dotting repeat, and how labels wrap.
 */
package com.talvedor.lushu.android.core.map

import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PoiMarkerRulesTest {
    @Test
    fun typeCodesAndLabelsFollowTheVisualSpec() {
        // The code is trimmed before lookup, and an unknown code such as "06" falls to Other.
        assertEquals(PoiVisualSpec.FreeScenic, PoiVisualSpec.fromCode(" 1"))
        assertEquals(PoiVisualSpec.Other, PoiVisualSpec.fromCode("06"))
        // Other never labels, even when forced; Shopping labels only when forced.
        assertNull(PoiVisualSpec.Other.mapLabel("X", forceLabel = true))
        assertNull(PoiVisualSpec.Shopping.mapLabel("Mall", forceLabel = false))
        assertEquals("Mall", PoiVisualSpec.Shopping.mapLabel("Mall", forceLabel = true))
        assertEquals("Gate · 门票", PoiVisualSpec.TicketScenic.mapLabel("Gate", forceLabel = false))
    }

    @Test
    fun clustersCapTheirCountAndPreferAPhotoThenTheLowestOrder() {
        assertEquals("20+", MapMarkerVisualPolicy.clusterCountText(21))
        assertEquals("2", MapMarkerVisualPolicy.clusterCountText(1))
        assertEquals(56, MapMarkerVisualPolicy.clusterDiameterDp(10))
        val photo = ImageAssetSelection("u", null, null, null, null, ImageVariantTarget.Marker)
        val plain = MapAnnotation("a", 0.0, 0.0, id = "a", sortOrder = 1)
        val later = MapAnnotation("b", 0.0, 0.0, id = "b", sortOrder = 5, photoImage = photo)
        val first = MapAnnotation("c", 0.0, 0.0, id = "c", sortOrder = 2, photoImage = photo)
        // Members with a photo win, and among them the lowest sortOrder: first (2) beats later
        // (5), while plain, at 1, loses for lacking a photo.
        assertEquals(first, MapMarkerVisualPolicy.stableRepresentative(listOf(plain, later, first)))
    }

    @Test
    fun groupColoursCycleDottedFromTheSixthGroup() {
        // The test expects group 6 to reuse group 2's colour and group 10 group 1's, and dotting
        // to start from group 6.
        assertEquals(RouteGroupPalette.color(2), RouteGroupPalette.color(6))
        assertEquals(RouteGroupPalette.color(1), RouteGroupPalette.color(10))
        assertEquals(listOf(false, true), listOf(RouteGroupPalette.isDotted(5), RouteGroupPalette.isDotted(6)))
    }

    @Test
    fun labelsWrapAndEndTheLastLineWithAnEllipsis() {
        // One unit a character: four fit a line.
        assertEquals(listOf("abcd", "efg…"), wrapTextLines("abcd efghij", 4f, 2) { it.length.toFloat() })
        // The outer spaces are trimmed, so "ab cd" is 5 units wide and fits one line.
        assertEquals(listOf("ab cd"), wrapTextLines(" ab cd ", 5f, 2) { it.length.toFloat() })
    }
}
