/*
 * Handles one touch gesture on a rendered PDF page, from the first down until every pointer lifts,
 * then decides its outcome. Two or more pointers pinch-zoom and pan; one pointer pans when zoomed
 * or after a pinch, and otherwise adds to a swipe drag. After release, a swipe changes the page
 * index, and a still tap is recorded or paired with the previous tap into a double tap. lastTapAt
 * and lastTapPosition outlive the call so that taps from separate gestures can pair; -1 in
 * lastTapAt means no tap is pending.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.pdfPageGestures(
    state: TextGuideState.Ready,
    lastTapAt: Ref.LongRef,
    tapSlop: Float,
    doubleTapTimeout: Long,
    lastTapPosition: Ref.ObjectRef<Offset>,
    doubleTapDistance: Float,
    bitmapState: MutableState<Bitmap?>,
    zoomState: MutableFloatState,
    panState: MutableState<Offset>,
    viewportState: MutableState<IntSize>,
    pageIndexState: MutableIntState
) {
    // requireUnconsumed = false lets a down already consumed by another handler still start this
    // gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    var dragTotal = Offset.Zero
    var panTotal = Offset.Zero
    var usedPinch = false

    do {
        val event = awaitPointerEvent()
        val activePointers = event.changes.filter { it.pressed }
        val bitmap = bitmapState.value
        if (bitmap != null && activePointers.size >= 2) {
            // Zoom is scaled by the pinch factor and kept in 1..5, e.g. 4 × 1.5 = 6 becomes 5.
            val nextZoom = (zoomState.floatValue * event.calculateZoom()).coerceIn(1f, 5f)
            val center = Offset(size.width / 2f, size.height / 2f)
            val updatedPan = pdfPanAfterPinch(
                currentPan = panState.value,
                currentZoom = zoomState.floatValue,
                nextZoom = nextZoom,
                centroid = event.calculateCentroid(),
                panChange = event.calculatePan(),
                viewportCenter = center
            )
            // The new zoom is stored before clamping so the pan limits are computed for the new
            // zoom.
            zoomState.floatValue = nextZoom
            panState.value = clampPdfPan(
                pan = updatedPan,
                zoom = zoomState.floatValue,
                viewportSize = viewportState.value,
                bitmapWidth = bitmap.width,
                bitmapHeight = bitmap.height
            )
            // Consuming every change keeps other handlers from reacting to the pinch.
            event.changes.forEach { it.consume() }
            usedPinch = true
        } else if (bitmap != null && activePointers.size == 1) {
            val change = activePointers.single()
            val drag = change.positionChange()
            // 1.01 treats a zoom just above 1 as unzoomed; once a pinch has happened in this
            // gesture, a single finger keeps panning instead of swiping.
            if (usedPinch || zoomState.floatValue > 1.01f) {
                panState.value = clampPdfPan(
                    pan = panState.value + drag,
                    zoom = zoomState.floatValue,
                    viewportSize = viewportState.value,
                    bitmapWidth = bitmap.width,
                    bitmapHeight = bitmap.height
                )
                panTotal += drag
                change.consume()
            } else {
                // Unzoomed drag is left unconsumed and only summed for the swipe decision below.
                dragTotal += drag
            }
        }
    } while (event.changes.any { it.pressed })

    // The 64 dp swipe threshold is converted to pixels with this scope's density.
    val pageStep = pdfSwipePage(
        dragTotal = dragTotal,
        usedPinch = usedPinch,
        zoom = zoomState.floatValue,
        swipeThresholdPx = 64.dp.toPx()
    )

    if (pageStep != 0) {
        // The page stays in 0..pageCount-1, so a forward swipe on the last page leaves it
        // unchanged.
        pageIndexState.intValue = (pageIndexState.intValue + pageStep)
            .coerceIn(0, state.pageCount - 1)
        // A swipe cannot serve as the first half of a double tap.
        lastTapAt.element = -1L
        return
    }

    // A tap means no pinch, and both summed drag and pan stay within tapSlop on each axis; with
    // tapSlop 8, a drag of (5, -3) still counts.
    val isTap = !usedPinch &&
        abs(dragTotal.x) <= tapSlop &&
        abs(dragTotal.y) <= tapSlop &&
        abs(panTotal.x) <= tapSlop &&
        abs(panTotal.y) <= tapSlop
    if (!isTap) {
        lastTapAt.element = -1L
        return
    }

    val previousTapAt = lastTapAt.element
    if (previousTapAt >= 0L) {
        val elapsed = down.uptimeMillis - previousTapAt
        val tapDistance = (down.position - lastTapPosition.element).getDistance()
        // An elapsed time that is negative or beyond the timeout, or a tap too far away, makes
        // this tap the new pending first tap; e.g. 1000 then 1400 with a 300 timeout.
        if (elapsed !in 0L..doubleTapTimeout || tapDistance > doubleTapDistance) {
            lastTapAt.element = down.uptimeMillis
            lastTapPosition.element = down.position
            return
        }

        val currentBitmap = bitmapState.value
        // A double tap zooms in only from the unzoomed state with a bitmap present; otherwise it
        // returns to 1x with no pan.
        if (currentBitmap != null && zoomState.floatValue <= 1.01f) {
            val doubleTapZoom = 2f
            zoomState.floatValue = doubleTapZoom
            val center = Offset(
                viewportState.value.width / 2f,
                viewportState.value.height / 2f
            )
            // The pan is the viewport center minus the tap position, then clamped: in a 1000×2000
            // viewport, a tap at (300, 500) gives (200, 500) before clamping.
            panState.value = clampPdfPan(
                pan = center - down.position,
                zoom = doubleTapZoom,
                viewportSize = viewportState.value,
                bitmapWidth = currentBitmap.width,
                bitmapHeight = currentBitmap.height
            )
        } else {
            zoomState.floatValue = 1f
            panState.value = Offset.Zero
        }
        // Clearing the pending tap makes a third tap start a new pair.
        lastTapAt.element = -1L
    } else {
        lastTapAt.element = down.uptimeMillis
        lastTapPosition.element = down.position
    }
}
