/*
 * Draws a first-run guide overlay that dims the screen, highlights one target per step and shows a
 * coach card with progress dots and a next button. Screens tag elements with guideAnchor, which
 * writes each element's root-space bounds into a shared GuideAnchors map under an id. The overlay
 * reads the bounds for the current step's anchorId, shifts them into its own coordinates and cuts
 * a matching hole in the scrim; steps without an anchorId fall back to a fixed-size box placed by
 * GuideTarget. Whether the guide shows is read from FirstRunGuideStore per guideKey, and finishing
 * the last step or pressing the hide button records it there. With showCoach, the card is first
 * measured while transparent, then placed above or below the anchor with a rotated-square tail.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation
import com.talvedor.lushu.android.ui.theme.PtlsShapes
import kotlin.math.roundToInt

/**
 * Ids that must match between the element tagged with guideAnchor and the step whose anchorId
 * names it; if the two sides differ, that step finds no bounds.
 */
internal const val GUIDE_ANCHOR_CANDIDATE_TABS = "trip-plan-candidate-tabs"
internal const val GUIDE_ANCHOR_ARRANGED_POI = "trip-plan-arranged-poi"

/**
 * Remembered so the same map survives recomposition; the caller passes this one instance both to
 * every guideAnchor modifier and to the overlay.
 */
@Composable
internal fun rememberGuideAnchors(): GuideAnchors = remember { GuideAnchors() }

/**
 * Rewrites the entry for id on every layout pass, so if two elements use the same id the last one
 * positioned wins; this modifier only writes and never removes an entry.
 */
internal fun Modifier.guideAnchor(
    anchors: GuideAnchors,
    id: String,
): Modifier = onGloballyPositioned { anchors.bounds[id] = it.boundsInRoot() }

@Composable
internal fun FirstRunGuideOverlay(
    guideKey: String,
    steps: List<FirstRunGuideStep>,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    headerLabel: String? = null,
    headerIcon: PtlsFinalIcon? = null,
    anchors: GuideAnchors? = null,
    lightScrim: Boolean = false,
    requireVisibleAnchor: Boolean = false,
    actionLabel: String? = null,
    actionIcon: PtlsFinalIcon? = null,
    showCoach: Boolean = false,
) {
    // Returning before any remember call means an empty list shows nothing and steps[stepIndex] is
    // never reached.
    if (steps.isEmpty()) return
    val context = LocalContext.current
    // Keyed by guideKey, so switching to another key rereads the store and, together with the next
    // line, restarts at step 0.
    var visible by remember(guideKey) {
        mutableStateOf(!FirstRunGuideStore.isSeen(context, guideKey))
    }
    var stepIndex by remember(guideKey) { mutableIntStateOf(0) }
    // Turning enabled off hides the overlay without marking it seen, and stepIndex is kept, so
    // re-enabling resumes at the same step.
    if (!enabled || !visible) return

    // Relies on stepIndex staying inside steps; the list must not shrink below the current step
    // while guideKey stays the same.
    val step = steps[stepIndex]
    // Reset per step so the previous step's hole is not drawn around the new fallback box.
    var targetBounds by remember(guideKey, stepIndex) { mutableStateOf<Rect?>(null) }
    // Both start at zero and are only filled by the Box's onGloballyPositioned, so on the first
    // frame anchorVisible is false and anchored bounds are not yet shifted.
    var overlayOrigin by remember { mutableStateOf(Offset.Zero) }
    var overlaySize by remember { mutableStateOf(IntSize.Zero) }
    // Reset to 0 per step so the coach card is measured again before it is placed for the new
    // step.
    var coachHeightPx by remember(guideKey, stepIndex) { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Anchor bounds are recorded in root coordinates; shift them into the overlay's space.
    val anchoredBounds = step.anchorId?.let { anchors?.bounds?.get(it) }?.let { rootBounds ->
        Rect(rootBounds.topLeft - overlayOrigin, rootBounds.size).inflate(with(density) { 6.dp.toPx() })
    }
    // Only the vertical extent is checked, so an anchor scrolled partly above or below the overlay
    // counts as hidden while one cut off sideways does not.
    val anchorVisible = anchoredBounds != null &&
        overlaySize != IntSize.Zero &&
        anchoredBounds.top >= 0f &&
        anchoredBounds.bottom <= overlaySize.height
    Box(
        modifier = modifier
            .fillMaxSize()
            .zIndex(20f)
            .onGloballyPositioned {
                overlayOrigin = it.positionInRoot()
                overlaySize = it.size
            },
        contentAlignment = androidx.compose.ui.Alignment.TopStart,
    ) {
        // With requireVisibleAnchor set, nothing at all is drawn while the anchor is missing,
        // unmeasured or partly off-screen, including the hide button and the card.
        if (!requireVisibleAnchor || anchorVisible) {
        // If the anchor has no recorded bounds yet, the scrim is drawn with no hole and no
        // highlight.
        if (step.anchorId != null) {
            GuideScrim(anchoredBounds, lightScrim)
            anchoredBounds?.let { GuideAnchoredHighlight(it, step.targetLabel) }
        } else {
            // The hole follows the fallback box's bounds from the previous layout pass, so the
            // first frame of each step shows a solid scrim; boundsInParent is already in the
            // overlay's space.
            GuideScrim(targetBounds, lightScrim)
            GuideTargetBox(
                step = step,
                modifier = Modifier
                    .align(step.target.alignment())
                    .onGloballyPositioned { targetBounds = it.boundsInParent() },
            )
        }
        // Marks the guide seen at once, whatever step is showing.
        TextButton(
            onClick = {
                FirstRunGuideStore.markSeen(context, guideKey)
                visible = false
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 74.dp, end = 14.dp)
                .background(Color(0xAA14211D), PtlsShapes.pill),
        ) {
            Text("Hidden", color = PtlsColors.inverseText, fontWeight = FontWeight.Bold)
        }
        // Status bar height in pixels, used below to keep a card placed above the anchor clear of
        // the top of the screen.
        val statusBarTopPx = WindowInsets.statusBars.getTop(density).toFloat()
        // Place the coach card above the anchor when it sits in the lower half and there is room, otherwise below it.
        val coach = if (!showCoach || anchoredBounds == null || coachHeightPx <= 0) {
            null
        } else {
            val edgeGapPx = with(density) { 18.dp.toPx() }
            val tailAndGapPx = with(density) { 12.dp.toPx() }
            // The measured height includes the card's 18dp transparent padding at top and bottom,
            // so both are removed to get the visible card height.
            val actualCardHeightPx = coachHeightPx - (2 * edgeGapPx)
            val aboveCardTopPx = anchoredBounds.top - tailAndGapPx - actualCardHeightPx
            val minimumTopPx = statusBarTopPx + with(density) { 56.dp.toPx() }
            // Example at density 1: overlay 2000px tall, anchor top 1400 and center 1500, coach
            // 236px tall gives a 200px card, above top 1400-12-200=1188, minimum 24+56=80 with a
            // 24px status bar, so the card goes above with layout top 1170.
            val placeAbove = anchoredBounds.center.y > overlaySize.height / 2f && aboveCardTopPx >= minimumTopPx
            if (placeAbove) {
                AttachedCoach(
                    layoutTopPx = aboveCardTopPx - edgeGapPx,
                    tailDown = true,
                    tailCenterYPx = anchoredBounds.top - tailAndGapPx,
                )
            } else {
                // Below the anchor the visible card starts 12dp under it; subtracting the edge gap
                // lines the padded layout up with that edge.
                val cardTopPx = anchoredBounds.bottom + tailAndGapPx
                AttachedCoach(
                    layoutTopPx = cardTopPx - edgeGapPx,
                    tailDown = false,
                    tailCenterYPx = cardTopPx,
                )
            }
        }
        // The first branch leaves the card unaligned at the top-left with offset 0 and fully
        // transparent until it is measured; it still takes part in layout, which is what lets
        // onSizeChanged report its height.
        val coachModifier = when {
            showCoach && anchoredBounds != null -> Modifier
                .onSizeChanged { coachHeightPx = it.height }
                .offset { IntOffset(0, (coach?.layoutTopPx ?: 0f).roundToInt()) }
                .graphicsLayer { alpha = if (coach == null) 0f else 1f }
            // Fallback steps put the card opposite the highlighted region, as chosen by
            // coachAlignment.
            step.anchorId == null -> Modifier.align(step.target.coachAlignment())
            // Anchored step with no bounds yet and no coach: the card waits in the middle of the
            // screen.
            anchoredBounds == null -> Modifier.align(Alignment.Center)
            // An anchor in the top half gets the card at the bottom, otherwise the card sits at
            // the top below the status bar.
            anchoredBounds.center.y < overlaySize.height / 2f -> Modifier.align(Alignment.BottomCenter)
            else -> Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(top = 118.dp)
        }
        // Steps forward until the last step, whose button marks the guide seen and hides it.
        GuideCoachCard(
            step = step,
            index = stepIndex,
            total = steps.size,
            headerLabel = headerLabel,
            headerIcon = headerIcon,
            actionLabel = actionLabel,
            actionIcon = actionIcon,
            modifier = coachModifier,
            onNext = {
                if (stepIndex < steps.lastIndex) stepIndex += 1
                else {
                    FirstRunGuideStore.markSeen(context, guideKey)
                    visible = false
                }
            },
        )
        // Drawn after the card so the square overlaps its edge; it uses the card's color so the
        // seam does not show.
        if (coach != null && anchoredBounds != null) {
            // Rotated square acting as the tail that points from the coach card to the anchor.
            val arrowSize = 20.dp
            val arrowSizePx = with(density) { arrowSize.toPx() }
            val edgeGap = with(density) { 18.dp.toPx() }
            val cornerPadding = with(density) { 24.dp.toPx() }
            // Keeps the tail away from the card's rounded corners; coerceAtLeast keeps the upper
            // bound at or above the lower, since coerceIn throws when the range is empty on a very
            // narrow overlay.
            val tailX = anchoredBounds.center.x.coerceIn(edgeGap + cornerPadding, (overlaySize.width - edgeGap - cornerPadding).coerceAtLeast(edgeGap + cornerPadding))
            val intersectionEpsilon = with(density) { 8.dp.toPx() }
            // At density 1 the square's center sits 2px inside the card edge (8 minus 10), and its
            // half-diagonal of about 14px makes the tip reach about 12px out, roughly the 12dp gap
            // to the anchor.
            val tailY = if (coach.tailDown) {
                coach.tailCenterYPx + intersectionEpsilon - arrowSizePx / 2f
            } else {
                coach.tailCenterYPx - intersectionEpsilon + arrowSizePx / 2f
            }
            Box(
                modifier = Modifier
                    .offset { IntOffset((tailX - arrowSizePx / 2f).roundToInt(), (tailY - arrowSizePx / 2f).roundToInt()) }
                    .size(arrowSize)
                    .rotate(45f)
                    .background(PtlsColors.surfaceCard),
            )
        }
        }
    }
}

@Composable
private fun GuideScrim(
    rect: Rect?,
    lightScrim: Boolean = false,
) {
    // The no-op clickable covers the whole screen, hole included, so taps never reach the UI
    // underneath; the offscreen layer makes BlendMode.Clear erase only this layer's dark fill.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(onClick = {})
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                drawContent()
                // lightScrim chooses a lower alpha for the same dark fill.
                drawRect(Color(0xFF08100D).copy(alpha = if (lightScrim) 0.42f else 0.74f))
                // Punch a transparent hole over the highlighted target.
                rect?.let {
                    drawRoundRect(
                        color = Color.Transparent,
                        topLeft = it.topLeft,
                        size = Size(it.width, it.height),
                        cornerRadius = CornerRadius(14.dp.toPx()),
                        blendMode = BlendMode.Clear,
                    )
                }
            },
    )
}

@Composable
private fun GuideAnchoredHighlight(rect: Rect, label: String) {
    val density = LocalDensity.current
    Box(
        modifier = Modifier
            .offset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }
            .size(width = with(density) { rect.width.toDp() }, height = with(density) { rect.height.toDp() })
            .shadow(20.dp, RoundedCornerShape(12.dp), clip = false, ambientColor = PtlsColors.brandGreen.copy(alpha = 0.62f), spotColor = PtlsColors.brandGreen.copy(alpha = 0.62f))
            .border(2.dp, PtlsColors.inverseText, RoundedCornerShape(12.dp))
            .semantics { contentDescription = label },
    )
}

@Composable
private fun GuideTargetBox(
    step: FirstRunGuideStep,
    modifier: Modifier,
) {
    Box(
        modifier = modifier
            .then(
                when (step.target) {
                    GuideTarget.Top -> Modifier.fillMaxWidth(0.72f).height(76.dp)
                    GuideTarget.Center -> Modifier.fillMaxWidth(0.80f).height(110.dp)
                    GuideTarget.Bottom -> Modifier.fillMaxWidth().height(138.dp)
                    GuideTarget.BottomEnd -> Modifier.width(176.dp).height(58.dp)
                },
            )
            .shadow(20.dp, RoundedCornerShape(12.dp), clip = false, ambientColor = PtlsColors.brandGreen.copy(alpha = 0.62f), spotColor = PtlsColors.brandGreen.copy(alpha = 0.62f))
            .border(2.dp, PtlsColors.inverseText, RoundedCornerShape(12.dp))
            .semantics { contentDescription = step.targetLabel },
    )
}

@Composable
private fun GuideCoachCard(
    step: FirstRunGuideStep,
    index: Int,
    total: Int,
    modifier: Modifier,
    headerLabel: String?,
    headerIcon: PtlsFinalIcon?,
    actionLabel: String?,
    actionIcon: PtlsFinalIcon? = null,
    onNext: () -> Unit,
) {
    // The 18dp padding comes before shadow and background, so it is a transparent margin that
    // still counts in the measured height used for placement.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 18.dp)
            .shadow(PtlsElevation.card, PtlsShapes.extraLarge, clip = false)
            .background(PtlsColors.surfaceCard, PtlsShapes.extraLarge)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            headerIcon?.let {
                Box(Modifier.size(20.dp).background(PtlsColors.brandGreen.copy(alpha = 0.10f), RoundedCornerShape(6.dp)), contentAlignment = androidx.compose.ui.Alignment.Center) {
                    PtlsFinalIcon(icon = it, tint = PtlsColors.brandGreen, modifier = Modifier.size(13.dp))
                }
            }
            Text(headerLabel ?: "新手引导", color = PtlsColors.brandGreen, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, letterSpacing = 1.sp))
        }
        Text(step.title, color = PtlsColors.bodyText, style = MaterialTheme.typography.titleLarge)
        Text(step.description, color = PtlsColors.secondaryText, style = MaterialTheme.typography.bodyMedium)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            GuideProgressDots(index, total)
            Text(guideProgressLabel(index, total), modifier = Modifier.padding(start = 10.dp).weight(1f), color = PtlsColors.tertiaryText, style = MaterialTheme.typography.labelSmall)
            Button(
                onClick = onNext,
                shape = PtlsShapes.medium,
                colors = ButtonDefaults.buttonColors(containerColor = PtlsColors.brandGreen, contentColor = PtlsColors.inverseText),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 9.dp),
            ) {
                // Only the last step swaps in the caller's action icon and label; earlier steps
                // end with a chevron.
                if (index == total - 1 && actionIcon != null) {
                    PtlsFinalIcon(icon = actionIcon, tint = PtlsColors.inverseText, modifier = Modifier.padding(end = 5.dp).size(14.dp))
                }
                // When actionLabel is null the text falls back to guideActionLabel, which picks
                // between its last-step and next-step text.
                Text(if (index == total - 1 && actionLabel != null) actionLabel else guideActionLabel(index, total), fontWeight = FontWeight.SemiBold)
                if (index < total - 1) {
                    PtlsFinalIcon(icon = PtlsFinalIcon.Chevron, tint = PtlsColors.inverseText, modifier = Modifier.padding(start = 4.dp).size(13.dp))
                }
            }
        }
    }
}

@Composable
private fun GuideProgressDots(index: Int, total: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        // The current step's dot is drawn as a 20dp pill in brand green, every other one as a 7dp
        // dot.
        repeat(total) { current ->
            Box(modifier = Modifier.width(if (current == index) 20.dp else 7.dp).height(7.dp).background(if (current == index) PtlsColors.brandGreen else PtlsColors.border, PtlsShapes.pill))
        }
    }
}

/**
 * Where the fallback target box is placed in the overlay for each GuideTarget.
 */
private fun GuideTarget.alignment(): androidx.compose.ui.Alignment = when (this) {
    GuideTarget.Top -> androidx.compose.ui.Alignment.TopCenter
    GuideTarget.Center -> androidx.compose.ui.Alignment.Center
    GuideTarget.Bottom -> androidx.compose.ui.Alignment.BottomCenter
    GuideTarget.BottomEnd -> androidx.compose.ui.Alignment.BottomEnd
}

/**
 * Puts the card away from the fallback box: top and center targets get the card at the bottom,
 * bottom targets get it in the middle.
 */
private fun GuideTarget.coachAlignment(): androidx.compose.ui.Alignment = when (this) {
    GuideTarget.Top, GuideTarget.Center -> androidx.compose.ui.Alignment.BottomCenter
    GuideTarget.Bottom, GuideTarget.BottomEnd -> androidx.compose.ui.Alignment.Center
}

/**
 * One-based progress text, e.g. index 0 of 3 gives "1 / 3"; require throws
 * IllegalArgumentException for a zero total or an index out of range.
 */
internal fun guideProgressLabel(index: Int, total: Int): String {
    require(total > 0)
    require(index in 0 until total)
    return "${index + 1} / $total"
}

/**
 * The last index gets its finishing text and every other index the next-step text; the arguments
 * are not range-checked.
 */
internal fun guideActionLabel(index: Int, total: Int): String {
    return if (index == total - 1) "开始使用" else "下一步"
}

/**
 * Placement of an anchored coach card: padded layout top in overlay pixels, whether the tail
 * points down to an anchor below, and the y of the card edge the tail attaches to.
 */
private data class AttachedCoach(
    val layoutTopPx: Float,
    val tailDown: Boolean,
    val tailCenterYPx: Float,
)
