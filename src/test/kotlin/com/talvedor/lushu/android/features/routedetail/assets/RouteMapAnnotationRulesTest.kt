/*
 * Covers route map annotations: decoding cloud records and choosing the one that matches the
 * current image, deciding when a local edit conflicts with a remote layer, and timing the tile
 * detail hint. The identity fixes guide 7, asset version v2 and a 100 by 50 image. Layers built
 * from it differ only in updatedAt.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteMapAnnotationRulesTest {
    private val identity = RouteMapAnnotationIdentity(7, "v2", 100, 50, signedIn = true)
    private fun layer(updatedAt: Double) = RouteMapAnnotationLayer(
        clientAnnotationId = identity.clientAnnotationId, ownerId = "7", guideId = "7", assetVersion = "v2",
        imageWidth = 100, imageHeight = 50, updatedAt = updatedAt, strokes = emptyList(),
    )

    @Test
    fun cloudRecordsAreReadAndTheCurrentOnePicked() {
        // The encoded layer has its quotes escaped so it can sit as a string value inside
        // contentJson.
        val content = RouteMapAnnotationCodec.encode(layer(5.0)).replace("\"", "\\\"")
        val records = RouteMapAnnotationCodec.records(
            kotlinx.serialization.json.Json.parseToJsonElement(
                """{"items":[{"id":"3","assetVersion":"v1"},{"id":9,"clientAnnotationId":"${identity.clientAnnotationId}","assetVersion":"v2","contentJson":"$content"}]}""",
            ),
        )
        // The v1 record is older. The v2 record with the matching client id is current, decodes to
        // updatedAt 5.0, and sets hasOlderVersion.
        val selection = RouteMapAnnotationContract.selectCurrent(records, identity)
        assertEquals(9L, selection.current?.id)
        assertEquals(5.0, selection.current?.layer?.updatedAt)
        assertTrue(selection.hasOlderVersion)
        // A layer with any other coordinate schema decodes to null.
        assertNull(RouteMapAnnotationCodec.decode(RouteMapAnnotationCodec.encode(layer(1.0).copy(coordinateSchema = "other"))))
    }

    @Test
    fun onlyUnsyncedEditsAgainstAChangedRemoteLayerPrompt() {
        val remote = RouteMapCloudRecord(9, identity.clientAnnotationId, "v2", layer(5.0))
        // A prompt needs unsynced edits, the same client id, and a remote updatedAt that differs
        // from the last seen value. So 5.0 against 4.0 prompts, and 5.0 against 5.0 does not.
        assertTrue(RouteMapAnnotationConflict.shouldPrompt(true, layer(1.0), remote, identity, 4.0))
        assertFalse(RouteMapAnnotationConflict.shouldPrompt(true, layer(1.0), remote, identity, 5.0))
        assertFalse(RouteMapAnnotationConflict.shouldPrompt(false, layer(1.0), remote, identity, 4.0))
        assertFalse(RouteMapAnnotationConflict.shouldPrompt(true, layer(1.0), remote.copy(clientAnnotationId = "other"), identity, null))
    }

    @Test
    fun tileDetailHintWaitsThenSlowsAndSucceedsOnlyAfterShowing() {
        val feedback = RouteTileDetailFeedback()
        val loading = RouteTileDetailViewport(1, expected = 4, drawn = 1, failed = 0)
        // At time 0 the hint is hidden with a delay of 350. It is WAITING at 400 and SLOW at 8400,
        // then shows SUCCESS once all four tiles draw. By 9600 it is hidden again.
        assertEquals(RouteTileDetailDecision(RouteTileDetailPhase.HIDDEN, 350), feedback.update(loading, 0))
        assertEquals(RouteTileDetailPhase.WAITING, feedback.update(loading, 400).phase)
        assertEquals(RouteTileDetailPhase.SLOW, feedback.update(loading, 8_400).phase)
        assertEquals(RouteTileDetailPhase.SUCCESS, feedback.update(loading.copy(drawn = 4), 8_500).phase)
        assertEquals(RouteTileDetailPhase.HIDDEN, feedback.update(loading.copy(drawn = 4), 9_600).phase)
        val quick = RouteTileDetailFeedback()
        quick.update(loading.copy(generation = 2), 0)
        // Finishing at 100, before the hint would show, stays HIDDEN and shows no success.
        assertEquals(RouteTileDetailPhase.HIDDEN, quick.update(loading.copy(generation = 2, drawn = 4), 100).phase)
        // A new generation with one failed tile reports FAILED.
        assertEquals(RouteTileDetailPhase.FAILED, quick.update(loading.copy(generation = 3, failed = 1), 200).phase)
    }
}
