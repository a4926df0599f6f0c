/*
 * Two full-screen composables that centre a small status block: a circular icon badge, a title, a
 * message and optional actions. OfflineEmptyState shows a Wi-Fi-off icon with caller-supplied or
 * default text and a retry button wired to onRetry. OfflineExpiredLockState shows a lock icon with
 * a fixed title and a message that includes the expiry time when one is given. Both add a
 * clickable back link only when onBack is non-null, and both render purely from their parameters
 * with no shared state.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * 离线空状态：标题、说明、重试按钮，以及可选的返回入口.
 */
@Composable
fun OfflineEmptyState(
    modifier: Modifier = Modifier,
    title: String = "没有网络连接",
    message: String = "这部分内容还没下载到手机，联网后再试",
    onRetry: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // The caller's modifier comes first, then fillMaxSize and 28dp padding, so the block is
    // centred inside the padded area of whatever space the caller provides.
    Box(modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) {
        // spacedBy sets a 10dp gap between children, and top padding on a child adds to it: for
        // example, the retry button sits 16dp below the message.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                modifier = Modifier.size(38.dp).background(PtlsColors.surfaceCard, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                PtlsFinalIcon(PtlsFinalIcon.WifiOff, Modifier.size(18.dp), PtlsColors.tertiaryText)
            }
            Text(title, color = PtlsColors.bodyText, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            Text(message, color = PtlsColors.secondaryText, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            // The retry button is always present because onRetry has no default.
            PtlsGhostButton("重试", onClick = onRetry, modifier = Modifier.padding(top = 6.dp))
            // With the null default, no back link is composed and no extra gap appears.
            if (onBack != null) {
                Text(
                    "返回上一页",
                    color = PtlsColors.tertiaryText,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 4.dp).clickable(onClick = onBack),
                )
            }
        }
    }
}

/**
 * 到期锁态：已下载内容的权益到期时显示，可带到期时间与返回入口.
 */
@Composable
fun OfflineExpiredLockState(
    modifier: Modifier = Modifier,
    expiredAt: String? = null,
    onBack: (() -> Unit)? = null,
) {
    Box(modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                modifier = Modifier.size(38.dp).background(PtlsColors.surfaceCard, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                PtlsFinalIcon(PtlsFinalIcon.Lock, Modifier.size(18.dp), PtlsColors.tertiaryText)
            }
            Text("权益已到期", color = PtlsColors.bodyText, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            // Only null picks the second message, so an empty expiredAt still uses the first
            // template, inserted as given without formatting.
            val message = if (expiredAt != null)
                "这份已下载内容已于 $expiredAt 到期，续期或重新解锁后可继续查看"
            else
                "这份已下载内容的权益已到期，续期或重新解锁后可继续查看"
            Text(message, color = PtlsColors.secondaryText, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            // This state has no retry button, so without onBack the screen offers no action.
            if (onBack != null) {
                Text(
                    "返回上一页",
                    color = PtlsColors.tertiaryText,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 4.dp).clickable(onClick = onBack),
                )
            }
        }
    }
}
