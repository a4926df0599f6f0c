/*
 * Builds small illustrative panels for three help steps, chosen by HelpShotKind. HelpStepShot
 * first paints a scaled geometric map backdrop on a Canvas inside a clipped 112dp-tall Box, then
 * adds that kind's interface fragment. Each fragment composes its UI, then a spotlight Canvas,
 * then a Tip, and later Box children draw on top: the scrim dims the fragment except at its hole,
 * and the tip stays bright above it. Every text size goes through the lambda from rememberFixedSp,
 * so the whole illustration ignores system font scaling.
 */
package com.talvedor.lushu.android.features.help

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.ui.components.PtlsFinalIcon

/**
 * 分步使用示意：每步一张简笔示意图。
 * 背景是地图剪影的几何缩略，前景是界面片段 + 聚光 + 一句简短提示（让用户看懂「点哪里」）。
 */

private val ShotBg = Color(0xFFECE3CD)
private val PeekBg = Color(0xFFF6F1E7)
private val Brand700 = Color(0xFF244039)

/* ── 工具 ── */

/**
 * 固定字号：除以系统 fontScale，抵消系统字体放大，
 * 让插画里的文字不随系统「大字号」撑破布局。
 */
@Composable
private fun rememberFixedSp(): (Float) -> TextUnit {
    // The lambda is rebuilt only when fontScale changes. At fontScale 1.3, sp(13f) gives 10.sp,
    // which renders the same size as 13.sp at scale 1.0.
    val fontScale = LocalDensity.current.fontScale
    return remember(fontScale) { { pt: Float -> (pt / fontScale).sp } }
}

/** 聚光：暗幕挖洞 + 圆角描边 + 外侧 2dp 光晕 */
fun DrawScope.drawSpot(
    hole: Rect,
    radius: Float,
) {
    // With EvenOdd filling, the area inside both the full-canvas rect and the rounded hole is
    // covered twice and counts as outside, so only the surroundings get filled.
    val scrim = Path().apply {
        fillType = PathFillType.EvenOdd
        addRect(Rect(0f, 0f, size.width, size.height))
        addRoundRect(RoundRect(hole, CornerRadius(radius)))
    }
    drawPath(scrim, Color(0x6B0F1715))
    // The halo rect is offset outward by ring, and its 4dp stroke is centred on that outline, so
    // it covers the band from the hole edge to 4dp outside it. The 2.5dp white outline below is
    // centred on the hole edge itself.
    val ring = 2.dp.toPx()
    // 外晕
    drawRoundRect(
        color = Color(0x807FAEA0),
        topLeft = hole.topLeft - Offset(ring, ring),
        size = Size(hole.width + 2 * ring, hole.height + 2 * ring),
        cornerRadius = CornerRadius(radius + ring),
        style = Stroke(width = 4.dp.toPx()),
    )
    // 描边
    drawRoundRect(
        color = Color(0xF0FFFDF8),
        topLeft = hole.topLeft,
        size = hole.size,
        cornerRadius = CornerRadius(radius),
        style = Stroke(width = 2.5f.dp.toPx()),
    )
}

/* ── 入口 ── */

@Composable
fun HelpStepShot(
    kind: HelpShotKind,
    modifier: Modifier = Modifier,
) {
    // Created once here and passed to every child that draws text, so all fragments share the same
    // font-scale compensation.
    val sp = rememberFixedSp()
    Box(
        modifier
            .fillMaxWidth()
            .height(112.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(ShotBg),
    ) {
        // 地图剪影（几何缩略），按 360×150 viewBox 等比铺满
        Canvas(Modifier.fillMaxSize()) {
            val vw = 360f
            val vh = 150f
            // Taking the larger ratio makes the 360×150 viewBox cover the box and crop the
            // overflow, like a crop scale. For a 300×112 px box, the ratios are 0.833 and 0.747,
            // so scale is 0.833. Content is then 125 px tall, dy is -6.5, and about 6.5 px is cut
            // off at the top and at the bottom by the Box clip.
            val scale = maxOf(size.width / vw, size.height / vh)
            fun point(x: Float, y: Float) = Offset(x * scale, y * scale)
            val dx = (size.width - vw * scale) / 2f
            val dy = (size.height - vh * scale) / 2f
            // This centres the scaled viewBox. The translate stays on the draw context until
            // undone, which is why the finally block reverses it even if a drawing call throws.
            drawContext.transform.translate(dx, dy)
            try {
                when (kind) {
                    HelpShotKind.DaySwitch -> {
                        // 等高线带
                        val band = Path().apply {
                            // Coordinates run past the viewBox edges (-10 and 370) so the band's
                            // edges fall outside the visible area rather than showing inside it.
                            moveTo(-10f * scale, 40f * scale)
                            quadraticBezierTo(90f * scale, 10f * scale, 180f * scale, 35f * scale)
                            quadraticBezierTo(270f * scale, 60f * scale, 370f * scale, 25f * scale)
                            lineTo(370f * scale, -10f * scale)
                            lineTo(-10f * scale, -10f * scale)
                            close()
                        }
                        drawPath(band, Color(0xFFDDD0AB))
                        // 路线
                        val polyline = Path().apply {
                            moveTo(60f * scale, 140f * scale)
                            cubicTo(110f * scale, 100f * scale, 150f * scale, 90f * scale, 200f * scale, 60f * scale)
                            cubicTo(250f * scale, 30f * scale, 290f * scale, 30f * scale, 330f * scale, 20f * scale)
                        }
                        // Stroke width is multiplied by scale too, so line thickness stays in
                        // proportion to the backdrop.
                        drawPath(polyline, Color(0xFF2D574F), style = Stroke(width = 5f * scale, cap = StrokeCap.Round))
                    }
                    HelpShotKind.PoiList -> {
                        val polyline = Path().apply {
                            moveTo(120f * scale, 60f * scale)
                            cubicTo(160f * scale, 45f * scale, 200f * scale, 40f * scale, 250f * scale, 25f * scale)
                        }
                        drawPath(polyline, Color(0xFF2D574F), style = Stroke(width = 4f * scale, cap = StrokeCap.Round))
                    }
                    HelpShotKind.NavGo -> {
                        val polyline = Path().apply {
                            moveTo(40f * scale, 130f * scale)
                            cubicTo(100f * scale, 100f * scale, 160f * scale, 80f * scale, 240f * scale, 50f * scale)
                            cubicTo(320f * scale, 20f * scale, 320f * scale, 25f * scale, 345f * scale, 18f * scale)
                        }
                        drawPath(polyline, Color(0xFF2D574F), style = Stroke(width = 5f * scale, cap = StrokeCap.Round))
                    }
                }
            } finally {
                drawContext.transform.translate(-dx, -dy)
            }
        }

        // Composed after the backdrop Canvas, so each fragment draws above the map.
        when (kind) {
            HelpShotKind.DaySwitch -> DaySwitchUi(sp)
            HelpShotKind.PoiList -> PoiListUi(sp)
            HelpShotKind.NavGo -> NavGoUi(sp)
        }
    }
}

/**
 * The spotlight hole is inset 4dp from the left, right and bottom, and is 26dp tall. Its radius is
 * 13dp, half the height, which makes a pill around the bottom of the drawer where the D1–D6 row
 * sits.
 */
@Composable
private fun BoxScope.DaySwitchUi(sp: (Float) -> TextUnit) {
    // 日期胶囊（左上）
    Column(
        Modifier
            .align(Alignment.TopStart)
            .padding(8.dp)
            .background(Color(0xE114211D), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Text("第 1 天", color = Color.White, fontSize = sp(8f), fontWeight = FontWeight.Bold)
        Text("成都 → 康定", color = Color.White.copy(alpha = 0.7f), fontSize = sp(6.5f))
    }
    // 每日抽屉
    Column(
        Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .background(PeekBg, RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
            .padding(start = 8.dp, top = 5.dp, end = 8.dp, bottom = 7.dp),
    ) {
        // 抽屉把手短条
        Box(
            Modifier
                .padding(top = 1.dp, bottom = 5.dp)
                .width(26.dp).height(3.dp)
                .background(Color(0x332B362D), RoundedCornerShape(2.dp))
                .align(Alignment.CenterHorizontally),
        )
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(4.dp), Alignment.Top) {
            listOf("D1", "D2", "D3", "D4", "D5", "D6").forEachIndexed { i, d ->
                val active = i == 0
                Text(
                    text = d,
                    modifier = Modifier
                        .weight(1f)
                        .then(
                            if (active) Modifier.background(Brush.linearGradient(listOf(Color(0xFF376E64), Brand700)), RoundedCornerShape(6.dp))
                            else Modifier.background(Color(0x172F7266), RoundedCornerShape(6.dp))
                        )
                        .padding(vertical = 3.dp),
                    color = if (active) Color.White else Brand700,
                    fontSize = sp(7.5f),
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
    // Placed after the drawer so the scrim darkens everything except the hole.
    Canvas(Modifier.fillMaxSize()) {
        drawSpot(
            Rect(4.dp.toPx(), size.height - 4.dp.toPx() - 26.dp.toPx(), size.width - 4.dp.toPx(), size.height - 4.dp.toPx()),
            13.dp.toPx(),
        )
    }
    // The bottom padding of 34dp puts the tip just above the hole's top edge, which sits 30dp (4 +
    // 26) up from the bottom.
    Tip(
        text = "点 D1–D6 切天 · 开车单手就够得着",
        sp = sp,
        modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(start = 12.dp, bottom = 34.dp),
    )
}

@Composable
private fun BoxScope.PoiListUi(sp: (Float) -> TextUnit) {
    // The drawer starts 52dp down. Its handle bar therefore lands at about 58–61dp from the top
    // (52 + 1 + 5, then 3dp tall), inside the 54–68dp spotlight drawn below.
    Column(
        Modifier
            .align(Alignment.TopStart)
            .padding(top = 52.dp)
            .fillMaxWidth()
            .background(PeekBg, RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
            .padding(start = 8.dp, top = 5.dp, end = 8.dp, bottom = 7.dp),
    ) {
        // This is the same handle bar as in the day drawer, kept inline with identical sizes and
        // colour.
        Box(Modifier.padding(top = 1.dp, bottom = 5.dp).width(26.dp).height(3.dp).background(Color(0x332B362D), RoundedCornerShape(2.dp)).align(Alignment.CenterHorizontally))
        Row(Modifier.padding(start = 2.dp, top = 2.dp, bottom = 4.dp), verticalAlignment = Alignment.Bottom) {
            Text("沿途 12 个游玩点 ", color = Color(0xFF1F1D1A), fontSize = sp(9f), fontWeight = FontWeight.ExtraBold)
            Text("按行进顺序", color = Color(0xFF6A655D), fontSize = sp(7.5f))
        }
        // With SpaceBetween, the first argument is pushed to the left edge and the second to the
        // right edge.
        PoiRow("1 · 泸定桥", "26km", sp, Modifier.padding(bottom = 4.dp))
        PoiRow("4 · 折多山观景台", "42km", sp)
    }
    // 拖柄
    Canvas(Modifier.fillMaxSize()) {
        // The hole's horizontal edges are 110dp in from each side, so it stays centred on the 26dp
        // handle at any width. Its radius is 7dp, half of its 14dp height.
        drawSpot(Rect(110.dp.toPx(), 54.dp.toPx(), size.width - 110.dp.toPx(), 54.dp.toPx() + 14.dp.toPx()), 7.dp.toPx())
    }
    // Start 118dp and top 28dp place the tip above the hole, which begins at 54dp.
    Tip(
        text = "捏住小横条往上滑",
        sp = sp,
        modifier = Modifier.align(Alignment.TopStart).padding(start = 118.dp, top = 28.dp),
    )
}

/**
 * A white rounded card holding two texts spread to opposite ends, both at a fixed 8pt.
 */
@Composable
private fun PoiRow(day: String, name: String, sp: (Float) -> TextUnit, modifier: Modifier = Modifier) {
    Row(
        modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(horizontal = 7.dp, vertical = 4.dp),
        Arrangement.SpaceBetween,
        Alignment.Top,
    ) {
        Text(day, color = Color(0xFF1F1D1A), fontSize = sp(8f), fontWeight = FontWeight.Bold)
        Text(name, color = Color(0xFF6A655D), fontSize = sp(8f))
    }
}

/**
 * The hole is 96dp by 30dp. Its right edge is 40dp from the end and its bottom is 7dp up, and its
 * radius of 15dp makes a pill. The button, padded 46dp and 12dp from the corner, sits inside it
 * with a small margin.
 */
@Composable
private fun BoxScope.NavGoUi(sp: (Float) -> TextUnit) {
    // 工具条（右上）
    Column(Modifier.align(Alignment.TopEnd).padding(top = 34.dp, end = 8.dp), Arrangement.spacedBy(5.dp), Alignment.Start) {
        // The two buttons use opposite colour pairs: a light background with a dark icon, then a
        // dark background with a white icon.
        RailButton(PtlsFinalIcon.HelpLocate, Color(0xFFFBF7EF), Brand700)
        RailButton(PtlsFinalIcon.HelpRouteBack, Brand700, Color.White)
    }
    // 开始导航按钮（右下）
    Text(
        text = "开始今日导航",
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(end = 46.dp, bottom = 12.dp)
            .background(Brush.linearGradient(listOf(Color(0xFF376E64), Brand700)), RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = sp(8.5f),
        fontWeight = FontWeight.ExtraBold,
    )
    Canvas(Modifier.fillMaxSize()) {
        drawSpot(
            Rect(size.width - 40.dp.toPx() - 96.dp.toPx(), size.height - 7.dp.toPx() - 30.dp.toPx(), size.width - 40.dp.toPx(), size.height - 7.dp.toPx()),
            30.dp.toPx() / 2f,
        )
    }
    // The bottom padding of 44dp places the tip above the hole, whose top is 37dp (7 + 30) from
    // the bottom.
    Tip(
        text = "选一种导航方式即出发",
        sp = sp,
        modifier = Modifier.align(Alignment.BottomEnd).padding(end = 44.dp, bottom = 44.dp),
    )
}

@Composable
private fun RailButton(icon: PtlsFinalIcon, bg: Color, fg: Color) {
    // The shadow comes before the background in the chain, so it draws beneath the circle. With
    // clip false it also spreads past the 20dp bounds.
    Box(
        Modifier
            .size(20.dp)
            .shadow(3.dp, CircleShape, clip = false)
            .background(bg, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        PtlsFinalIcon(icon, Modifier.size(10.dp), fg)
    }
}

/* ── 提示 ── */

@Composable
private fun Tip(text: String, sp: (Float) -> TextUnit, modifier: Modifier) {
    // A fixed 11pt near-white bold style, readable over both the dark scrim and the beige
    // backdrop.
    Text(
        text = text,
        modifier = modifier,
        color = Color(0xFFFFFDF8),
        fontSize = sp(11f),
        fontWeight = FontWeight.ExtraBold,
    )
}
