package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.components.PtlsActionSheet
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Rounded tile behind a settings icon; a disabled tile tints the icon with the tertiary text color.
@Composable
private fun SettingsIconTile(
    icon: PtlsFinalIcon,
    tone: SettingsIconTone,
    enabled: Boolean = true
) {
    Box(
        modifier = Modifier
            .size(30.dp)
            .background(tone.background, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center
    ) {
        // Disabled changes only the icon tint; the tile background keeps the tone color.
        PtlsFinalIcon(
            icon,
            modifier = Modifier.size(16.dp),
            tint = if (enabled) tone.tint else PtlsColors.tertiaryText
        )
    }
}

@Composable
fun SignOutConfirmSheet(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    val message = buildAnnotatedString {
        append("你的")
        withStyle(
            SpanStyle(
                color = PtlsColors.brandGreen,
                fontWeight = FontWeight.Bold
            )
        ) {
            // Only this phrase gets the brand-green bold span; the text before and after keeps the
            // sheet's default style.
            append("会员权益、已购线路、出行计划")
        }
        // The newline puts the warning that offline guides downloaded to this device will be
        // cleared on its own line, after the reassurance that account data is restored on next
        // sign-in.
        append("都存在账号里，下次登录即恢复\n本机已下载的离线攻略会一并清除")
    }
    // Test tags are distinct per sheet, so UI tests can target each button.
    PtlsActionSheet(
        title = "退出当前账号？",
        message = message,
        actionText = "退出登录",
        onAction = onConfirm,
        onDismiss = onDismiss,
        actionTestTag = "sign_out_confirm",
        cancelTestTag = "sign_out_cancel"
    )
}

@Composable
fun ClearCacheConfirmSheet(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    val message = buildAnnotatedString {
        append("将清除临时文件、释放空间，")
        withStyle(
            SpanStyle(
                color = PtlsColors.brandGreen,
                fontWeight = FontWeight.Bold
            )
        ) {
            // Only "does not affect" is emphasized, so the point that downloads survive stands
            // out.
            append("不影响")
        }
        append("已下载的攻略与地图标注。")
    }
    PtlsActionSheet(
        title = "清理缓存？",
        message = message,
        actionText = "清理",
        onAction = onConfirm,
        onDismiss = onDismiss,
        actionTestTag = "clear_cache_confirm",
        cancelTestTag = "clear_cache_cancel"
    )
}
