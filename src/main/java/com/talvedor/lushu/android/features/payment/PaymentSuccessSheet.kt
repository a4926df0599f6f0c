/*
 * A full-screen page shown after payment succeeds. paymentSuccessScreenType turns the target and
 * route title into a screen type. That type picks the background, badge colours, headline, a fixed
 * line of text and the button set. paymentSuccessSubtitle adds an optional highlighted line below
 * the fixed one, and callbacks pass the button taps back to the caller.
 */
package com.talvedor.lushu.android.features.payment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
fun PaymentSuccessSheet(
    target: PaymentSuccessTarget,
    routeTitle: String? = null,
    onCopyOfflineId: () -> Unit = {},
    onBackHome: () -> Unit,
    onViewRoute: () -> Unit,
) {
    // Every later branch depends on this one value. The when expressions here have no else branch,
    // so a new screen type must be handled in each of them.
    val screenType = target.paymentSuccessScreenType(routeTitle)
    val bg = when (screenType) {
        PaymentSuccessScreenType.Paid -> PtlsColors.paymentBg
        PaymentSuccessScreenType.LifetimeMember -> PtlsColors.membershipSheetBg
    }

    // Content sits inside 24dp side padding, 80dp top padding and 70dp bottom padding, with a
    // further 40dp spacer above the badge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(horizontal = 24.dp)
            .padding(top = 80.dp, bottom = 70.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        SuccessBadge(isLifetime = screenType == PaymentSuccessScreenType.LifetimeMember)
        Spacer(Modifier.height(20.dp))
        Text(
            text = if (screenType == PaymentSuccessScreenType.LifetimeMember) "欢迎成为会员" else "解锁成功",
            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
        )
        Spacer(Modifier.height(10.dp))
        // No publishedRouteCount is passed here. For a route unlock the result is therefore either
        // the title with its unlocked suffix or null. Lifetime membership still gets its fixed
        // subtitle.
        val subtitle = paymentSuccessSubtitle(target, routeTitle)
        // This line is fixed for each screen type and always shown. The computed subtitle below is
        // an extra line.
        Text(
            text = when (screenType) {
                PaymentSuccessScreenType.LifetimeMember -> "价值 ¥98 的全部内容已立即开放"
                PaymentSuccessScreenType.Paid -> "线路已解锁 · Tipout"
            },
            style = MaterialTheme.typography.bodyMedium,
            color = PtlsColors.secondaryText,
        )
        if (subtitle != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = buildAnnotatedString {
                    // Only the lead is drawn in brand green; the rest uses the white colour set on
                    // the Text.
                    withStyle(SpanStyle(color = PtlsColors.brandGreenText)) {
                        append(subtitle.lead)
                    }
                    append(subtitle.rest)
                },
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White,
            )
        }
        // This weighted spacer takes up the remaining height, which pushes the buttons to the
        // bottom of the page.
        Spacer(Modifier.weight(1f))
        // Paid screens show three actions. The lifetime screen shows a single button that calls
        // onBackHome, so onViewRoute and onCopyOfflineId are never used there.
        if (screenType == PaymentSuccessScreenType.Paid) {
            TextButton(onClick = onCopyOfflineId) { Text("下载离线内容", color = PtlsColors.brandGreenLight) }
            Spacer(Modifier.height(6.dp))
            PrimaryCapsuleButton(text = "立即查看完整路线", onClick = onViewRoute)
            Spacer(Modifier.height(10.dp))
            TextButton(onClick = onBackHome) { Text("返回首页") }
        } else {
            PrimaryCapsuleButton(text = "开始探索", onClick = onBackHome)
        }
    }
}

@Composable
private fun SuccessBadge(isLifetime: Boolean) {
    Box(
        modifier = Modifier
            .size(64.dp)
            .background(
                if (isLifetime) PtlsColors.membershipAccent.copy(alpha = 0.18f)
                else PtlsColors.brandGreen.copy(alpha = 0.16f),
                CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "✓",
            style = MaterialTheme.typography.headlineLarge,
            color = if (isLifetime) PtlsColors.membershipAccent else PtlsColors.brandGreenLight,
        )
    }
}
