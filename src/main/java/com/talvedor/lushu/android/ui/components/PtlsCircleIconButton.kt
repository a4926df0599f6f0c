/*
 * Draws a round icon button as a 44dp tappable box that centres a 32dp filled circle holding the
 * icon. Click handling and the accessibility label sit on the outer box. The back-button wrapper
 * only fixes the icon and label and forwards the click and modifier.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * 圆形图标按钮。
 *
 * 外框 44×44（满足触控）；内容是等比 32×32 基础圆。
 *
 * @param icon               图标
 * @param contentDescription a11y 语义描述（必填，如"返回"）
 * @param onClick            点击回调
 * @param background         基础圆背景色
 * @param tint               图标颜色，默认 PtlsColors.bodyText
 * @param iconSize           图标尺寸
 */
@Composable
fun PtlsCircleIconButton(
    icon: PtlsFinalIcon,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    background: Color = Color(0x0D1F1D1A),
    tint: Color = PtlsColors.bodyText,
    iconSize: Dp = 15.dp
) {
    // The caller's modifier is applied first, then the 44dp size, semantics and click, so the
    // whole 44dp square is tappable and announced as one button, not just the visible circle.
    Box(
        modifier = modifier
            .size(44.dp)
            .semantics { this.contentDescription = contentDescription }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The inner circle starts from a fresh Modifier, so the caller's modifier affects only the
        // outer box. The circle stays 32dp, leaving 6dp of touch margin on each side.
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(background, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // With the default 15dp icon centred in the 32dp circle, there are (32 − 15) / 2 =
            // 8.5dp of background around the icon on each side.
            PtlsFinalIcon(icon = icon, modifier = Modifier.size(iconSize), tint = tint)
        }
    }
}

/**
 * 返回键快捷包装 —— `Back` 图标 + "返回" 语义描述，其余使用默认样式。
 */
@Composable
fun PtlsCircleBackButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Background, tint and icon size are left at their defaults, so this button looks the same as
    // a default PtlsCircleIconButton.
    PtlsCircleIconButton(
        icon = PtlsFinalIcon.Back,
        contentDescription = "返回",
        onClick = onClick,
        modifier = modifier
    )
}
