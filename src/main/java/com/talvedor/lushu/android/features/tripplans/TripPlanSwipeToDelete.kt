/*
 * Builds a list row whose card slides left over a fixed-width red delete panel when dragged
 * horizontally. The caller owns the open or closed state: the revealed flag drives an animation to
 * the matching offset, and a finished drag reports the new state back through onRevealChange. One
 * Animatable holds the card's horizontal offset and is shared by the state-driven animation and
 * the drag handlers. Delete can be triggered by tapping the revealed panel or through an
 * accessibility custom action.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.launch

/**
 * Width of the delete panel, and also how far the card slides when the row is revealed.
 */
val PlanSwipeRevealWidth = 84.dp

@Composable
fun PlanSwipeToDeleteRow(
    revealed: Boolean,
    swipeEnabled: Boolean,
    deleteLabel: String,
    onRevealChange: (Boolean) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    card: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // Converted to pixels because the offset is animated in pixels; at density 2.0 the card opens
    // to -168 px.
    val revealPx = with(density) { PlanSwipeRevealWidth.toPx() }
    // Ranges from -revealPx when open to 0 when closed, and is remembered across recompositions.
    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The drag callbacks are only recreated when the pointerInput keys change, so they read the
    // newest callback through this state rather than keeping an old lambda.
    val latestOnRevealChange by rememberUpdatedState(onRevealChange)

    // Reruns when the caller flips revealed or the pixel width changes, so outside state changes
    // move the card; a new run cancels the running animation.
    LaunchedEffect(revealed, revealPx) {
        offsetX.animateTo(if (revealed) -revealPx else 0f, animationSpec = tween(durationMillis = 180))
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(PtlsShapes.large)
            .semantics {
                customActions =
                    listOf(
                        CustomAccessibilityAction(deleteLabel) {
                            onDelete()
                            // Returning true marks the accessibility action as handled.
                            true
                        },
                    )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Fills the row so the panel sits at its right edge, hidden under the card until the card
        // moves left.
        Box(
            modifier = Modifier.matchParentSize(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Box(
                modifier = Modifier
                    .width(PlanSwipeRevealWidth)
                    .fillMaxHeight()
                    .background(PtlsColors.error)
                    .clickable(enabled = swipeEnabled && revealed, onClick = onDelete),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    PtlsFinalIcon(
                        icon = PtlsFinalIcon.Trash,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White,
                    )
                    Text(
                        text = deleteLabel,
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(swipeEnabled, revealPx) {
                    // swipeEnabled is a key, so turning it off restarts this block and no drag
                    // detector is installed.
                    if (!swipeEnabled) return@pointerInput
                    // On release the card settles at the nearer end: with revealPx 168, letting go
                    // at -90 reports true and animates to -168, while -80 reports false and
                    // returns to 0.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            val shouldReveal = offsetX.value <= -revealPx / 2
                            latestOnRevealChange(shouldReveal)
                            scope.launch {
                                offsetX.animateTo(if (shouldReveal) -revealPx else 0f, tween(180))
                            }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            scope.launch {
                                // Each drag delta moves the card at once, clamped so it never goes
                                // right of closed or past fully open.
                                offsetX.snapTo((offsetX.value + dragAmount).coerceIn(-revealPx, 0f))
                            }
                        },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Drawn after the panel, so the card sits on top and covers the panel while closed.
            card()
        }
    }
}
