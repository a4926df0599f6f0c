package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Banner for when location is off; it only reports clicks, and the caller decides what enabling
 * and closing do.
 */
@Composable
private fun LocationDeniedBanner(
    palette: JourneyMapPalette,
    onEnableClick: () -> Unit,
    onCloseClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after background, so the rounded fill and shadow cover the padded area too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .shadow(8.dp, RoundedCornerShape(12.dp))
            .background(palette.raisedSurface, RoundedCornerShape(12.dp))
            .padding(horizontal = 13.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(Color(0x21D7A85C), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            PtlsFinalIcon(PtlsFinalIcon.HelpLocate, modifier = Modifier.size(16.dp), tint = PtlsColors.warnInk)
        }
        // Weight gives the text whatever width is left, so the action pill and close button keep
        // their natural size.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text("定位未开启", color = palette.bodyText, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            Text("线路和点位浏览不受影响", color = palette.tertiaryText, fontSize = 12.sp)
        }
        // Clip comes before background and clickable so the gradient and ripple stay inside the
        // pill. The 999.dp radius gives fully round ends at any height. Padding comes last, so the
        // whole padded pill is tappable.
        Text(
            text = "去开启",
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF376E64), Color(0xFF244039))))
                .clickable(onClick = onEnableClick)
                .padding(horizontal = 13.dp, vertical = 7.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // 关闭按钮：44.dp 命中区内居中 28.dp 的可见区域，整体向右偏移 8.dp
        Box(
            modifier = Modifier
                .offset(x = 8.dp, y = 0.dp)
                .size(44.dp)
                .clickable(role = Role.Button, onClick = onCloseClick)
                .semantics { contentDescription = "关闭定位提示" }
                .testTag("journey_location_banner_close"),
            contentAlignment = Alignment.Center,
        ) {
            Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                PtlsFinalIcon(PtlsFinalIcon.Close, modifier = Modifier.size(14.dp), tint = palette.tertiaryText)
            }
        }
    }
}
