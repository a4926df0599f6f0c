/*
 * Renders the pill-shaped cover badge for the home map overview, plus an accent-color helper and a
 * centering box. The badge composable turns a CoverBadge value into a label, a text color and a
 * background modifier. It then chains these after the caller's modifier.
 */
package com.talvedor.lushu.android.features.home.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * 封面角标：VIP 为金色渐变底、深色文字；免费为半透明绿色底、白色文字。
 */
@Composable
internal fun OverviewCoverBadge(
    badge: HomeOverviewMapPresentation.CoverBadge,
    modifier: Modifier = Modifier,
) {
    // With no else branch, this compiles only while Vip and Free cover every CoverBadge value, so
    // a new value must be handled here and in the fill below.
    val (label, textColor) = when (badge) {
        HomeOverviewMapPresentation.CoverBadge.Vip -> "VIP" to Color(0xFF3D1400)
        HomeOverviewMapPresentation.CoverBadge.Free -> "免费" to Color.White
    }
    // A 999.dp corner radius is larger than half of any badge height, so both fills draw fully
    // rounded capsule ends.
    val fill = when (badge) {
        HomeOverviewMapPresentation.CoverBadge.Vip -> Modifier.background(
            Brush.linearGradient(listOf(Color(0xFFF5C978), Color(0xFFE7A54D))),
            RoundedCornerShape(999.dp),
        )

        HomeOverviewMapPresentation.CoverBadge.Free -> Modifier.background(
            Color(0xE65B9479),
            RoundedCornerShape(999.dp),
        )
    }
    // Order matters here: the caller's modifier comes first, then the fill, then the padding. This
    // way the background covers the 6dp by 2dp insets. With padding before the fill, the text
    // would touch the pill's edges.
    Text(
        text = label,
        modifier = modifier
            .then(fill)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = textColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

// 强调色：深色主题用浅绿色，浅色主题用 PtlsColors 的品牌绿。
internal fun overviewAccent(): Color = if (PtlsColors.isDarkTheme) Color(0xFF7FAEA0) else PtlsColors.brandGreen

/**
 * Makes the caller's modifier fill all available space and centers the content slot both ways;
 * several children emitted by content would stack on top of each other at the center.
 */
@Composable
internal fun OverviewCenter(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}
