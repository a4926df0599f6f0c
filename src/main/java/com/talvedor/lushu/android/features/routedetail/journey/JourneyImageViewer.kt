/*
 * Shows a journey's cover image inline at a height derived from the image's own proportions, and a
 * full-screen dialog where the image can be pinch-zoomed, panned and double-tapped. Both
 * composables learn the picture's intrinsic size only from the image loader's success callback.
 * They keep that size in state keyed by the URL, so a new URL starts from an unknown size again.
 * All sizing and zoom math is delegated to ZoomableImageGeometry; the composables here only hold
 * scale, offset and size state, feed it in and apply the results.
 */
package com.talvedor.lushu.android.features.routedetail.journey

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.talvedor.lushu.android.R
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
fun JourneyCoverImage(
    imageUrl: String,
    contentDescription: String,
    progressText: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Null until the first successful load; keyed by imageUrl so a changed URL drops the old
    // image's proportions instead of sizing the new image with them.
    var imageSize by remember(imageUrl) { mutableStateOf<Size?>(null) }
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // maxWidth is a Dp; .value takes the plain number of dp, the unit that inlineHeightDp
        // takes and returns.
        val availableWidthDp = maxWidth.value
        // While the size is unknown, zero width and height are passed, leaving inlineHeightDp to
        // choose a height for an image with no known proportions; once onSuccess stores a size,
        // the box recomposes at a height derived from it.
        val intrinsicWidth = imageSize?.width ?: 0f
        val intrinsicHeight = imageSize?.height ?: 0f
        val heightDp = ZoomableImageGeometry.inlineHeightDp(
            containerWidthDp = availableWidthDp,
            imageWidth = intrinsicWidth,
            imageHeight = intrinsicHeight
        )
        // The clickable sits on this outer box, and neither the pill nor the zoom badge handles
        // clicks, so taps on them open the preview too.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(heightDp.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(PtlsColors.secondaryBackground)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.TopStart
        ) {
            // Fit keeps the whole image visible; the secondary background shows through wherever
            // the box height differs from the image's proportions, such as before the size is
            // known.
            AsyncImage(
                model = imageUrl,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                onSuccess = { state ->
                    val size = state.painter.intrinsicSize
                    // Only keep real, positive dimensions as the image's aspect source.
                    if (
                        size.width.isFinite() &&
                        size.height.isFinite() &&
                        size.width > 0f &&
                        size.height > 0f
                    ) {
                        // Writing this state triggers recomposition, which reruns the height
                        // calculation above with the real dimensions.
                        imageSize = size
                    }
                }
            )
            // Declared after the image so it is drawn on top of it in the top-left corner.
            JourneyProgressPill(
                text = progressText,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(10.dp)
            )
            // This zoom badge is only visual and has no click handler of its own.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(10.dp)
                    .size(32.dp)
                    .background(
                        Color(0xE61B2D28),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                PtlsFinalIcon(
                    PtlsFinalIcon.ZoomIn,
                    Modifier.size(16.dp),
                    Color(0xFFFFFDF8)
                )
            }
        }
    }
}

@Composable
fun JourneyProgressPill(
    text: String,
    modifier: Modifier = Modifier
) {
    // A 999.dp corner radius exceeds half the pill's height, so the background renders as a fully
    // rounded capsule.
    Text(
        text = text,
        color = PtlsColors.inverseText,
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = modifier
            .background(PtlsColors.brandPanel.copy(alpha = 0.92f), RoundedCornerShape(999.dp))
            .padding(horizontal = 11.dp, vertical = 4.dp)
    )
}

@Composable
fun JourneyImagePreview(
    url: String,
    onDismiss: () -> Unit
) {
    // Turning off the platform default width lets the content fill the screen width, and
    // decorFitsSystemWindows = false lets it draw under the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // Scale and offset reset to 1 and zero when the URL changes; offset is a pixel translation
        // applied on top of the scaling.
        var scale by remember(url) { mutableFloatStateOf(1f) }
        var offset by remember(url) { mutableStateOf(Offset.Zero) }
        // Not keyed by url, because the viewport does not change with the image and onSizeChanged
        // fires only on layout changes, so a reset would leave it zero.
        var viewportSize by remember { mutableStateOf(IntSize.Zero) }
        var contentSize by remember(url) { mutableStateOf<Size?>(null) }
        var failed by remember(url) { mutableStateOf(false) }
        // These helpers recompute sizes when a gesture fires, so the handlers read current state
        // rather than values captured when the pointer block started.
        fun viewport(): Size = Size(viewportSize.width.toFloat(), viewportSize.height.toFloat())
        // contentSize stays null until the image loads, so a gesture before then passes a null
        // natural size to fittedContentSize.
        fun content(): Size = ZoomableImageGeometry.fittedContentSize(
            viewport = viewport(),
            natural = contentSize
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0E1412))
                .onSizeChanged { viewportSize = it }
                .pointerInput(url) {
                    // doubleTap returns the new scale as first and the new offset as second, and
                    // both are assigned in the same handler.
                    detectTapGestures(
                        onDoubleTap = { tap ->
                            val result = ZoomableImageGeometry.doubleTap(
                                scale = scale,
                                tap = tap,
                                viewport = viewport(),
                                content = content()
                            )
                            scale = result.first
                            offset = result.second
                        }
                    )
                }
                .pointerInput(url) {
                    // Each event multiplies the current scale by the incremental zoom factor and
                    // clamps it. Example: scale 2 with zoom 1.1 gives clampScale(2.2). At or below
                    // 1 the offset snaps back to zero.
                    detectTransformGestures { centroid, pan, zoom, _ ->
                        val nextScale = ZoomableImageGeometry.clampScale(scale * zoom)
                        val nextOffset = if (nextScale <= 1f) {
                            Offset.Zero
                        } else {
                            // Receives both the old and the new scale, the centroid and its
                            // movement, and the layer centre, which is the pivot graphicsLayer
                            // scales around by default.
                            ZoomableImageGeometry.offsetAfterPinch(
                                offset = offset,
                                scale = scale,
                                nextScale = nextScale,
                                centroid = centroid,
                                centroidMovement = pan,
                                viewportCenter = Offset(size.width / 2f, size.height / 2f)
                            )
                        }
                        // Scale is stored before the offset is clamped, and clampOffset is given
                        // nextScale, so the offset bounds match the scale this event produced.
                        scale = nextScale
                        offset = ZoomableImageGeometry.clampOffset(
                            offset = nextOffset,
                            scale = nextScale,
                            viewport = viewport(),
                            content = content()
                        )
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // failed is set only by onError and is reset by a new URL, so this message replaces
            // the image until another URL is shown; the close button stays available either way.
            if (failed) {
                Text(
                    text = "图片暂时无法打开，请稍后重试",
                    color = Color(0xFFE8E2D6),
                    fontSize = 14.sp
                )
            } else {
                AsyncImage(
                    model = url,
                    contentDescription = "查看大图",
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Scales uniformly about the layer's default centre pivot, then
                            // translates by the clamped offset; the image is not laid out again
                            // while zooming.
                            scaleX = scale
                            scaleY = scale
                            translationX = offset.x
                            translationY = offset.y
                        },
                    contentScale = ContentScale.Fit,
                    onSuccess = { state ->
                        val size = state.painter.intrinsicSize
                        if (
                            size.width.isFinite() &&
                            size.height.isFinite() &&
                            size.width > 0f &&
                            size.height > 0f
                        ) {
                            // Same validation as the cover image; a rejected size leaves
                            // contentSize null.
                            contentSize = size
                        }
                    },
                    onError = { failed = true }
                )
            }
            // Declared last in the box so it is drawn above the zoomed image.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 18.dp, end = 10.dp)
                    .background(Color.Black.copy(alpha = 0.45f), CircleShape),
                content = JourneyImageViewerSlots.closeImageIcon,
            )
        }
    }
}
