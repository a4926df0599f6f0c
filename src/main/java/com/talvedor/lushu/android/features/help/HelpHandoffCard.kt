/*
 * Draws a help card that shows, in Chinese copy, what a route looks like once it is handed to an
 * external map app. HelpHandoffCard stacks a heading row, the illustration and a paragraph whose
 * middle clause is bold and whose closing note uses a fainter colour. HandoffIllustration layers,
 * in draw order, a canvas with a mock street grid and route, two white info panels, a small label,
 * a dimming overlay with a cut-out around the top panel, and a callout placed below that cut-out.
 * Both canvases take the Box's fixed 168dp height through matchParentSizeCompat.
 */
package com.talvedor.lushu.android.features.help

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation

@Composable
fun HelpHandoffCard() {
    // Shadow is applied before background with the same 16dp shape, so the shadow follows the
    // rounded corners of the filled surface.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(PtlsElevation.soft, RoundedCornerShape(16.dp))
            .background(PtlsColors.raisedSurface, RoundedCornerShape(16.dp))
            .padding(9.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .background(if (PtlsColors.isDarkTheme) PtlsColors.brandGreen else PtlsColors.brandMountain, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "→", color = PtlsColors.inverseText, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            }
            Text(text = "带到高德后长这样", color = PtlsColors.bodyText, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        }
        HandoffIllustration(Modifier.padding(top = 8.dp))
        Text(
            text = buildAnnotatedString {
                append("选好模式后自动打开高德地图：")
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append("起点、终点、途经的游玩点已经按顺序排好")
                }
                append("，不用自己一个个搜。到点后回到平头路书，接着看攻略、听讲解。")
                withStyle(SpanStyle(color = PtlsColors.tertiaryText)) {
                    append("注：高德单次最多接收 16 个途经点；点位更多时，App 会保留起点和终点，沿途均匀挑出 16 个带入，你可以回当日地图重新选点，或在高德里继续调整。")
                }
            },
            modifier = Modifier.padding(top = 5.dp),
            color = PtlsColors.secondaryText,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
    }
}

@Composable
private fun HandoffIllustration(modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    val fontScale = density.fontScale
    // Text sizes that ignore the system font scale, so the mock-up keeps its layout
    val sp = remember(fontScale) { { value: Float -> (value / fontScale).sp } }
    // This 168dp height must match the height in matchParentSizeCompat, or the canvases will no
    // longer line up with the Box.
    Box(modifier = modifier.fillMaxWidth().height(168.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFEEF1EA)), contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.matchParentSizeCompat()) {
            // Scale a 360x168 design to cover the canvas, centred
            val sx = size.width / 360f
            val sy = size.height / 168f
            // Using the larger factor covers the canvas and crops any overflow. For example, a
            // 900x336 px canvas gives sx 2.5 and sy 2, so scale is 2.5, dx is 0 and dy is (336 -
            // 420) / 2 = -42, which trims 42px from the top and bottom.
            val scale = maxOf(sx, sy)
            val dx = (size.width - 360f * scale) / 2f
            val dy = (size.height - 168f * scale) / 2f
            // Only scales design coordinates; the centring offset comes from the translate below,
            // so points must not add dx or dy themselves.
            fun vector(x: Float, y: Float): Offset = Offset(x * scale, y * scale)

            // The translate is undone in finally, so the shared draw transform is restored even if
            // a draw call throws.
            drawContext.transform.translate(dx, dy)
            try {
                val map = Color(0xFFDFE3D8)
                // Grid lines run from -10 to 370 (and -10 to 178), beyond the 360x168 design, so
                // their ends stay hidden after cropping.
                drawLine(map, vector(-10f, 60f), vector(370f, 60f), strokeWidth = 8f * scale)
                drawLine(map, vector(-10f, 120f), vector(370f, 120f), strokeWidth = 8f * scale)
                drawLine(map, vector(90f, -10f), vector(90f, 178f), strokeWidth = 8f * scale)
                drawLine(map, vector(270f, -10f), vector(270f, 178f), strokeWidth = 8f * scale)

                val route = Path().apply {
                    moveTo(30f * scale, 150f * scale)
                    cubicTo(90f * scale, 120f * scale, 150f * scale, 100f * scale, 220f * scale, 70f * scale)
                    cubicTo(290f * scale, 40f * scale, 320f * scale, 40f * scale, 350f * scale, 30f * scale)
                }
                drawPath(route, Color(0xFF0091FF), style = Stroke(width = 6f * scale, cap = StrokeCap.Round))
                // The start and end dots sit exactly on the route's moveTo point (30,150) and its
                // final point (350,30).
                drawCircle(Color(0xFF00B578), 6f * scale, vector(30f, 150f))
                drawCircle(Color(0xFFF53F3F), 6f * scale, vector(350f, 30f))
                listOf(150f to 103f, 255f to 56f).forEach { (x, y) ->
                    drawCircle(Color.White, 5f * scale, vector(x, y))
                    drawCircle(Color(0xFF0091FF), 5f * scale, vector(x, y), style = Stroke(width = 2.5f * scale))
                }
            } finally {
                drawContext.transform.translate(-dx, -dy)
            }
        }
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(8.dp)
                .fillMaxWidth()
                .shadow(2.dp, RoundedCornerShape(10.dp))
                .background(Color.White, RoundedCornerShape(10.dp))
                .padding(horizontal = 9.dp, vertical = 6.dp),
        ) {
            // These texts use the sp lambda, so the mock panel keeps its layout at large system
            // font sizes.
            Text(text = "去往：康定城区（终点）", color = Color(0xFF1F1D1A), fontSize = sp(10f), fontWeight = FontWeight.Bold)
            Text(text = "途经 2 点：泸定桥 · 折多山观景台", color = Color(0xFF1F1D1A), fontSize = sp(9f))
        }
        Text(
            text = buildAnnotatedString {
                append("高德地图 · ")
                withStyle(SpanStyle(color = Color(0xFF0091FF), fontWeight = FontWeight.Bold)) { append("途经点已带入") }
                append(" · 全程 342km")
            },
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(8.dp)
                .shadow(2.dp, RoundedCornerShape(8.dp))
                .background(Color.White, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 5.dp),
            color = Color(0xFF333333),
            fontSize = sp(8.5f),
        )
        Text(
            text = "示意图",
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 64.dp, end = 8.dp).background(Color(0x8C000000), RoundedCornerShape(6.dp)).padding(horizontal = 7.dp, vertical = 2.5f.dp),
            color = Color.White,
            fontSize = sp(8f),
        )
        // Dims everything except the top info card and outlines it
        Canvas(modifier = Modifier.matchParentSizeCompat()) {
            // The highlight spans from 4dp to 54dp down and is inset 4dp from each side, which
            // frames the top info panel that sits at 8dp padding.
            val tip = Rect(4.dp.toPx(), 4.dp.toPx(), size.width - 4.dp.toPx(), 4.dp.toPx() + 50.dp.toPx())
            val corner = 14.dp.toPx()
            val path = Path().apply {
                // With EvenOdd, the rounded rect inside the full-size rect becomes a hole, so the
                // fill covers everything except the highlighted panel.
                fillType = PathFillType.EvenOdd
                addRect(Rect(0f, 0f, size.width, size.height))
                addRoundRect(RoundRect(tip, CornerRadius(corner)))
            }
            drawPath(path, color = Color(0x6B0F1715))
            // The halo grows the rect by 2dp on each side and raises the corner radius by 2dp, so
            // its curve stays concentric with the inner outline.
            drawRoundRect(Color(0x807FAEA0), tip.topLeft - Offset(2.dp.toPx(), 2.dp.toPx()), Size(tip.width + 4.dp.toPx(), tip.height + 4.dp.toPx()), CornerRadius(2.dp.toPx() + corner), style = Stroke(width = 4.dp.toPx()))
            drawRoundRect(Color(0xF0FFFDF8), tip.topLeft, tip.size, CornerRadius(corner), style = Stroke(width = 2.5f.dp.toPx()))
        }
        Text(
            text = "看这里：起终点和途经点都替你排好了",
            modifier = Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 60.dp),
            color = Color(0xFFFFFDF8),
            fontSize = sp(11f),
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/**
 * The modifier fixes height at 168dp rather than measuring the parent, and it is chained after any
 * incoming modifier.
 */
private fun Modifier.matchParentSizeCompat(): Modifier = this.then(Modifier.fillMaxWidth().height(168.dp))
