/*
 * Stateless Compose pieces for controls laid over a map: a title pill with a back tap target, a
 * two-line metric readout, a round icon button, a gradient action pill and a circular drawer
 * toggle that draws its own chevron. The pills share one look: `PtlsColors.brandDark` at 88%
 * alpha, an 18dp rounded or circular shape and a shadow drawn in that same shape. Callers own all
 * state and get taps back through the `onBack`, `onClick` and `onToggle` lambdas.
 * `PtlsMapActionPill` takes its height from `ptlsMapActionPillHeight`, which stays public so the
 * same value can be computed outside the composable.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
fun PtlsMapTopPill(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shadow comes before background so both use the same rounded outline. Padding comes last, so
    // it insets the content inside the painted pill. The uneven padding leaves 8dp at the end and
    // only 2dp on the other sides.
    Row(
        modifier = modifier
            .shadow(8.dp, RoundedCornerShape(18.dp))
            .background(PtlsColors.brandDark.copy(alpha = .88f), RoundedCornerShape(18.dp))
            .padding(start = 2.dp, top = 2.dp, end = 8.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 44dp box is the tap area, and the 32dp tinted circle inside it is only the visible
        // part. Because `clickable` sits on the outer box, taps anywhere in the 44dp square call
        // `onBack`.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(Color.White.copy(alpha = .16f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The back arrow is a text glyph rather than an icon, so its size follows
                // `fontSize`.
                Text("‹", color = PtlsColors.inverseText, fontSize = 28.sp)
            }
        }

        Spacer(Modifier.width(2.dp))
        // The end padding here adds to the row's own 8dp end padding. The text therefore sits 16dp
        // from the pill's edge.
        Column(modifier = Modifier.padding(end = 8.dp)) {
            Text(
                title,
                color = PtlsColors.inverseText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 17.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // `isNotBlank` treats both an empty subtitle and a whitespace-only subtitle as absent.
            // The pill then shrinks to the title line alone.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    color = PtlsColors.inverseText.copy(alpha = .72f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
fun PtlsMapMetricPill(
    primary: String,
    secondary: String,
    modifier: Modifier = Modifier,
) {
    // `Alignment.End` right-aligns both lines, so the shorter line sits flush with the right edge.
    Column(
        modifier = modifier
            .shadow(8.dp, RoundedCornerShape(18.dp))
            .background(PtlsColors.brandDark.copy(alpha = .88f), RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Text(
            primary,
            color = PtlsColors.inverseText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            secondary,
            color = PtlsColors.inverseText.copy(alpha = .72f),
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun PtlsMapIconPill(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Size is set before the shadow, background and click area, so all three cover the same 44dp
    // circle. Any size in the caller's `modifier` is applied earlier in the chain.
    Box(
        modifier = modifier
            .size(44.dp)
            .shadow(8.dp, CircleShape)
            .background(PtlsColors.brandDark.copy(alpha = .88f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription,
            modifier = Modifier.size(20.dp),
            tint = PtlsColors.inverseText,
        )
    }
}

@Composable
fun PtlsMapActionPill(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    largeTextLayout: Boolean = false,
    subtitle: String? = null,
) {
    Box(
        modifier = modifier
            .height(ptlsMapActionPillHeight(subtitle != null, largeTextLayout))
            .shadow(10.dp, CircleShape)
            .background(
                Brush.linearGradient(listOf(PtlsColors.brandGreenLight, PtlsColors.brandMountain)),
                CircleShape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = if (largeTextLayout) 24.dp else 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        val contentColor = PtlsColors.inverseText.copy(alpha = if (enabled) 1f else .5f)
        if (subtitle == null) {
            Text(
                text,
                color = contentColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text,
                    color = contentColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The subtitle alpha is a product of two values. When enabled it is 1 × 0.85 =
                // 0.85; when disabled it is 0.5 × 0.85 = 0.425.
                Text(
                    subtitle,
                    color = contentColor.copy(alpha = contentColor.alpha * .85f),
                    fontSize = 12.sp,
                )
            }
        }
    }
}

@Composable
fun PtlsDrawerToggle(
    expanded: Boolean,
    onToggle: () -> Unit,
    active: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The `active` flag picks the fill color, the border and the icon color together. Fill alpha
    // is 0.16 when active and 0.10 otherwise.
    val background = Color(if (active) 0xFFFFFDF8 else 0xFF2D574F).copy(alpha = if (active) .16f else .10f)
    val border = if (active) Color(0xFFFFFDF8).copy(alpha = .55f) else Color(0xFF2F7266)
    val iconColor = Color(if (active) 0xFFCFE3DB else 0xFF2F7266)
    // This label becomes the toggle's accessibility description and switches whenever `expanded`
    // changes.
    val label = if (expanded) "收起" else "展开"

    // As in the back button, the outer 44dp box takes taps and semantics, while the inner 34dp
    // circle is only drawn.
    Box(
        modifier = modifier
            .size(44.dp)
            .buttonSemantics(label)
            .clickable(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(background, CircleShape)
                .border(1.5.dp, border, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The chevron points are fractions of the 16dp canvas, and y grows downward. When
            // collapsed, the apex at 0.3h sits above the ends at 0.62h, so the chevron points up.
            // When expanded, the apex at 0.7h sits below the ends at 0.38h, so it points down. At
            // density 1 the collapsed apex is at y = 4.8px and the ends at y = 9.92px.
            Canvas(modifier = Modifier.size(16.dp)) {
                val w = size.width
                val h = size.height
                val chevron = Path()
                if (!expanded) {
                    chevron.moveTo(w * .18f, h * .62f)
                    chevron.lineTo(w * .5f, h * .3f)
                    chevron.lineTo(w * .82f, h * .62f)
                } else {
                    chevron.moveTo(w * .18f, h * .38f)
                    chevron.lineTo(w * .5f, h * .7f)
                    chevron.lineTo(w * .82f, h * .38f)
                }
                drawPath(
                    path = chevron,
                    color = iconColor,
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
    }
}

/**
 * `mergeDescendants = false` keeps this node from absorbing its children's semantics. The toggle
 * is exposed as a button carrying only this label.
 */
private fun Modifier.buttonSemantics(label: String): Modifier =
    semantics(mergeDescendants = false) {
        contentDescription = label
        role = Role.Button
    }

/**
 * The combined case must be checked first, or `hasSubtitle` alone would match it. For example, a
 * subtitle with the large layout gives 64dp, a subtitle alone gives 54dp, the large layout alone
 * gives 56dp and neither gives 48dp.
 */
fun ptlsMapActionPillHeight(hasSubtitle: Boolean, largeTextLayout: Boolean): Dp =
    when {
        hasSubtitle && largeTextLayout -> 64.dp
        hasSubtitle -> 54.dp
        largeTextLayout -> 56.dp
        else -> 48.dp
    }
