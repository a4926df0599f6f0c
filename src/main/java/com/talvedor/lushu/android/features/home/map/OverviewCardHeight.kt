/*
 * Computes one shared height for the overview route cards by measuring their text off screen
 * before layout. overviewMetricText builds each metric's styled text, and the height calculation
 * measures that same text. The metric block uses the row count of whichever item needs the most
 * rows, so every card gets the same height. Pixel sums from the cover, body and action area are
 * converted to dp, and a safety margin is added at the end.
 */
package com.talvedor.lushu.android.features.home.map

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * The value is bold in body color and the unit follows directly in tertiary color, with no
 * separator. Measurement below uses this same builder, so its widths match the displayed text.
 */
internal fun overviewMetricText(part: HomeOverviewMapPresentation.MetricPart): AnnotatedString =
    buildAnnotatedString {
        withStyle(SpanStyle(color = PtlsColors.bodyText, fontWeight = FontWeight.Bold)) {
            append(part.value)
        }
        withStyle(SpanStyle(color = PtlsColors.tertiaryText)) {
            append(part.unit)
        }
    }

@Composable
internal fun rememberOverviewCardHeight(items: List<OverviewRouteItem>): Dp {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val baseTextStyle = LocalTextStyle.current
    // The result is recomputed only when the items, density or base text style change.
    return remember(items, density, baseTextStyle) {
        val metricStyle = baseTextStyle.merge(TextStyle(fontSize = OverviewCardDims.METRIC_SIZE))
        val horizontalGap = with(density) { OverviewCardDims.METRIC_H_GAP.roundToPx() }
        val verticalGap = with(density) { OverviewCardDims.METRIC_V_GAP.roundToPx() }
        // The usable width is the card width minus the horizontal body padding on both sides.
        val availableWidth = with(density) {
            (OverviewCardDims.WIDTH - OverviewCardDims.BODY_HORIZONTAL * 2).roundToPx()
        }
        var metricRows = 0
        // This holds the tallest single metric part across all items and sets the height of every
        // metric row.
        var metricRowHeight = 0
        for (item in items) {
            val parts = HomeOverviewMapPresentation.metricParts(item.metrics)
            val widths = ArrayList<Int>(parts.size)
            for (part in parts) {
                // With soft wrap off and one line, each width is the part's full unwrapped width.
                val measured = textMeasurer.measure(
                    text = overviewMetricText(part),
                    style = metricStyle,
                    softWrap = false,
                    maxLines = 1,
                )
                metricRowHeight = maxOf(metricRowHeight, measured.size.height)
                widths.add(measured.size.width)
            }
            val rows = HomeOverviewMapPresentation.metricLineCount(
                widths,
                availableWidth,
                horizontalGap,
            )
            // Keeping the largest row count makes the card tall enough for the item with the most
            // rows.
            metricRows = maxOf(metricRows, rows)
        }
        // A single glyph gives the height of one line of title or status text.
        val titleHeight = textMeasurer.measure(
            text = "线",
            style = baseTextStyle.merge(
                TextStyle(fontSize = OverviewCardDims.TITLE_SIZE, fontWeight = FontWeight.Bold),
            ),
            maxLines = 1,
        ).size.height
        val statusHeight = textMeasurer.measure(
            text = "线",
            style = baseTextStyle.merge(TextStyle(fontSize = OverviewCardDims.STATUS_SIZE)),
            maxLines = 1,
        ).size.height
        // With no metric parts there is no top spacing either. For example, 2 rows of 40 px with
        // an 8 px gap give METRICS_TOP plus 88 px.
        val metricsHeight = if (metricRows == 0) {
            0
        } else {
            with(density) { OverviewCardDims.METRICS_TOP.roundToPx() } +
                metricRows * metricRowHeight +
                (metricRows - 1) * verticalGap
        }
        val bodyHeight = with(density) {
            OverviewCardDims.BODY_TOP.roundToPx() + titleHeight + metricsHeight + OverviewCardDims.BODY_BOTTOM.roundToPx()
        }
        // The action area is ACTION_MIN_HEIGHT unless the status line is taller.
        val actionHeight = maxOf(with(density) { OverviewCardDims.ACTION_MIN_HEIGHT.roundToPx() }, statusHeight)
        with(density) {
            (OverviewCardDims.COVER.roundToPx() + bodyHeight + actionHeight).toDp()
        } + OverviewCardDims.SAFETY
    }
}
