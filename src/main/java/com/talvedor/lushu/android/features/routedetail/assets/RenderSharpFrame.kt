/*
 * Renders the current PDF view as a bitmap: it reads the page index, viewport size, zoom and pan
 * state once and passes them, with the ready guide's file, to renderPdfViewport.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

internal fun renderSharpFrame(
    state: TextGuideState.Ready,
    pageIndex: MutableIntState,
    viewport: MutableState<IntSize>,
    zoom: MutableFloatState,
    pan: MutableState<Offset>
): Bitmap = renderPdfViewport(
    file = state.file,
    pageIndex = pageIndex.intValue,
    viewport = viewport.value,
    zoom = zoom.floatValue,
    pan = pan.value
)
