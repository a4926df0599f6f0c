/*
 * Renders a list of tag strings as small bold pill-shaped chips, either wrapped over several lines
 * or kept to one line. The single-line row takes at most maxCount tags and measures each chip at
 * its natural width. It then asks fittingTagCount how many leading chips fit in the available
 * width with 5 dp gaps, places only those left to right and drops the rest. fittingTagCount works
 * on plain pixel widths, so the fitting rule can be checked without composition.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.ui.theme.PtlsShapes

/**
 * Default cap on how many tags the single-line row will consider.
 */
const val SINGLE_LINE_TAG_MAX = 3

@Composable
fun PtlsRouteTagChip(text: String, textColor: Color, backgroundColor: Color, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier
            .background(backgroundColor, PtlsShapes.pill)
            .padding(horizontal = 8.dp, vertical = 2.5.dp),
        color = textColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
    )
}

@Composable
fun PtlsWrapTagRow(tags: List<String>, textColor: Color, backgroundColor: Color, modifier: Modifier = Modifier) {
    // An empty list emits nothing, so no empty FlowRow takes up space.
    if (tags.isEmpty()) return
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        tags.forEach { PtlsRouteTagChip(it, textColor, backgroundColor) }
    }
}

@Composable
fun PtlsSingleLineTagRow(
    tags: List<String>,
    textColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    maxCount: Int = SINGLE_LINE_TAG_MAX,
) {
    // Trimming here keeps extra tags out of composition, and the measure policy then caps again by
    // the same maxCount.
    val visibleTags = tags.take(maxCount)
    if (visibleTags.isEmpty()) return
    // Spacing is converted to pixels once, and the policy is remembered against this value, so a
    // density change rebuilds it.
    val spacingPx = with(LocalDensity.current) { 5.dp.roundToPx() }
    // Lays tags out in a single row, dropping those that do not fit the available width.
    val measurePolicy = remember(spacingPx, maxCount) {
        MeasurePolicy { measurables, constraints ->
            val placeables = measurables.map { it.measure(Constraints(maxWidth = Int.MAX_VALUE)) }
            val widths = placeables.map { it.width }
            val visibleCount = fittingTagCount(
                widthsPx = widths,
                spacingPx = spacingPx,
                maxWidthPx = constraints.maxWidth,
                maxCount = maxCount,
            )
            val visible = placeables.take(visibleCount)
            // For example, widths 40 and 30 with 5 px spacing give 40 + 30 + 5 = 75.
            val contentWidth = if (visible.isEmpty()) 0 else visible.sumOf { it.width } + spacingPx * (visible.size - 1)
            // With no visible chips, this gives a 0 by 0 layout.
            val height = visible.maxOfOrNull { it.height } ?: 0
            layout(width = contentWidth.coerceAtMost(constraints.maxWidth), height = height) {
                var x = 0
                visible.forEach { placeable ->
                    placeable.placeRelative(x, 0)
                    x += placeable.width + spacingPx
                }
            }
        }
    }
    Layout(
        modifier = modifier,
        content = {
            visibleTags.forEach { PtlsRouteTagChip(it, textColor, backgroundColor) }
        },
        measurePolicy = measurePolicy,
    )
}

// Number of leading tags (at most maxCount) whose widths plus spacing fit within maxWidthPx.
fun fittingTagCount(widthsPx: List<Int>, spacingPx: Int, maxWidthPx: Int, maxCount: Int = SINGLE_LINE_TAG_MAX): Int {
    var used = 0
    var count = 0
    widthsPx.take(maxCount).forEach { width ->
        val next = if (count == 0) width else used + spacingPx + width
        // This stops at the first tag that overflows, so a narrower tag after it is never shown.
        // For example, widths 40, 30 and 50 with spacing 5 and a limit of 80 give 40, then 75,
        // then 130, which is over 80, so 2 is returned. A first tag wider than the limit returns
        // 0.
        if (next > maxWidthPx) return count
        used = next
        count += 1
    }
    return count
}
