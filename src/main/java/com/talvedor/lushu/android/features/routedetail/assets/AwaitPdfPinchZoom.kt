/*
 * Waits inside a pointer-input scope for a pinch that opens a PDF page, folding each event's zoom
 * through pdfAccumulatedPinchZoom until it reaches the threshold or every finger lifts.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Opens the page once a two-finger pinch has zoomed in far enough; ends when all pointers are lifted.
internal suspend fun AwaitPointerEventScope.awaitPdfPinchZoom(index: Int, onOpenPage: (Int) -> Unit) {
    // Passing requireUnconsumed = false lets a down that another handler already consumed still
    // start the wait.
    awaitFirstDown(requireUnconsumed = false)
    var accumulatedZoom = 1f
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.count { it.pressed } >= 2) {
            val zoom = event.calculateZoom()
            accumulatedZoom = pdfAccumulatedPinchZoom(accumulatedZoom, zoom)
            if (accumulatedZoom >= 1.12f) {
                // Consuming every change before opening the page keeps other handlers from
                // reacting to the same pinch.
                event.changes.forEach { it.consume() }
                onOpenPage(index)
                break
            }
        }
        if (event.changes.none { it.pressed }) break
    }
}
