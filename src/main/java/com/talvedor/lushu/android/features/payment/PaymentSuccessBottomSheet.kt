/*
 * Shows a modal bottom sheet confirming a finished payment. Its title, primary label and button
 * actions are picked from the three PaymentSuccessTarget cases. The caller owns all state (isBusy,
 * errorMessage, routeName). Every user action leaves through a callback, and the sheet neither
 * navigates nor dismisses itself. Route-only parts (the error line, the download button and the
 * back-to-route button) appear just for RouteUnlock, which supplies the routeId those callbacks
 * receive.
 */
package com.talvedor.lushu.android.features.payment

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsPrimaryButton
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/**
 * The opt-in is required because ModalBottomSheet and rememberModalBottomSheetState are
 * experimental Material3 APIs.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PaymentSuccessSheet(
    target: PaymentSuccessTarget,
    onDismiss: () -> Unit,
    onViewOrders: () -> Unit,
    onBrowseRoutes: () -> Unit,
    onViewRoute: (Int) -> Unit,
    onStartFirstDay: (Int) -> Unit,
    onDownloadOffline: (Int) -> Unit,
    isBusy: Boolean = false,
    errorMessage: String? = null,
    routeName: String? = null,
    routeId: Int? = null,
) {
    // The sheet and card colors are fixed rather than taken from the theme. secondaryColor is
    // inverseText at 68% alpha and is reused for the subtitle tail, the card caption and the lower
    // text buttons.
    val sheetColor = Color(0xFF1B2420)
    val cardColor = Color(0xFF212B26)
    val secondaryColor = PtlsColors.inverseText.copy(alpha = 0.68f)

    // Neither this when nor the one below has an else branch. Adding a new PaymentSuccessTarget
    // case makes them fail to compile until it is handled here.
    val title = when (target) {
        PaymentSuccessTarget.LifetimeMembership -> "永久会员已生效"
        is PaymentSuccessTarget.RouteUnlock -> "线路已解锁"
        PaymentSuccessTarget.Generic -> "支付成功"
    }

    // Each label pairs with the onClick mapping further down: LifetimeMembership calls
    // onBrowseRoutes, RouteUnlock calls onStartFirstDay, and Generic calls onDismiss.
    val primaryLabel = when (target) {
        PaymentSuccessTarget.LifetimeMembership -> "浏览线路"
        is PaymentSuccessTarget.RouteUnlock -> "开始看第 1 天行程"
        PaymentSuccessTarget.Generic -> "继续使用"
    }

    // skipPartiallyExpanded makes the sheet open straight to full height. A scrim tap or a
    // swipe-down reaches onDismiss through onDismissRequest. The test tag lets UI tests find the
    // sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("payment_success_sheet"),
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = PtlsShapes.sheet,
        containerColor = sheetColor,
        contentColor = PtlsColors.inverseText,
        tonalElevation = 0.dp,
        scrimColor = Color(0x8C080C0A),
    ) {
        // Padding is applied after verticalScroll, so it sits inside the scrolled content and the
        // 24dp bottom gap scrolls with it. spacedBy puts 12dp between every child.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The check icon has a null contentDescription, so accessibility services skip it and
            // rely on the title text that follows.
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .background(PtlsColors.brandGreenLight.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    tint = PtlsColors.brandGreenLight,
                )
            }
            Text(
                text = title,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // When paymentSuccessSubtitle returns null, no subtitle Text is composed at all.
            // Otherwise lead is drawn bold in full inverseText, and rest takes the Text's
            // secondaryColor.
            paymentSuccessSubtitle(target, routeName)?.let { subtitle ->
                Text(
                    text = buildAnnotatedString {
                        withStyle(SpanStyle(color = PtlsColors.inverseText, fontWeight = FontWeight.Bold)) {
                            append(subtitle.lead)
                        }
                        append(subtitle.rest)
                    },
                    modifier = Modifier.testTag("payment_success_subtitle"),
                    color = secondaryColor,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // This info card looks the same for every target. The border and background share the
            // same 12dp rounded shape so their corners line up.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cardColor, RoundedCornerShape(12.dp))
                    .border(1.dp, Color(0x14F5F0E6), RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(
                            PtlsColors.brandGreenLight.copy(alpha = 0.12f),
                            RoundedCornerShape(10.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.ShoppingCart,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = PtlsColors.brandGreenLight,
                    )
                }
                // weight(1f) gives this text column all the width left after the 36dp icon box and
                // the 11dp gap.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(text = "本次微信支付已确认", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        text = "支付记录可在微信「账单」里查看",
                        color = secondaryColor,
                        fontSize = 12.sp,
                    )
                }
            }

            // The error text is shown only for RouteUnlock with a non-null message. For the other
            // targets errorMessage is ignored even when set.
            if (target is PaymentSuccessTarget.RouteUnlock && errorMessage != null) {
                Text(
                    text = errorMessage,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("payment_success_route_error"),
                    color = Color(0xFFFFC9BF),
                    fontSize = 13.sp,
                )
            }

            // The label switches to the busy text only for RouteUnlock. For other targets isBusy
            // just disables the button and keeps primaryLabel. Disabling while busy stops repeated
            // taps from firing the callback again.
            PtlsPrimaryButton(
                text = if (isBusy && target is PaymentSuccessTarget.RouteUnlock) "正在打开线路…" else primaryLabel,
                onClick = {
                    when (target) {
                        PaymentSuccessTarget.LifetimeMembership -> onBrowseRoutes()
                        is PaymentSuccessTarget.RouteUnlock -> onStartFirstDay(target.routeId)
                        PaymentSuccessTarget.Generic -> onDismiss()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("payment_success_primary"),
                enabled = !isBusy,
            )

            // Inside this block target is smart-cast to RouteUnlock, so target.routeId is readable
            // in both click lambdas.
            if (target is PaymentSuccessTarget.RouteUnlock) {
                // Like the primary button, this one is disabled while isBusy is true, so a
                // download cannot start during a pending route action.
                TextButton(
                    onClick = { onDownloadOffline(target.routeId) },
                    modifier = Modifier.testTag("payment_success_download"),
                    enabled = !isBusy,
                ) {
                    PtlsFinalIcon(PtlsFinalIcon.Download, Modifier.size(24.dp), PtlsColors.brandGreenLight)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "下载离线包",
                        color = PtlsColors.brandGreenLight,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // This passes the same routeId as the download button, handing the choice of
                // destination to onViewRoute.
                TextButton(
                    onClick = { onViewRoute(target.routeId) },
                    modifier = Modifier.testTag("payment_success_route"),
                    enabled = !isBusy,
                ) {
                    Text(text = "先返回线路详情", color = secondaryColor)
                }
            }

            // This button has no enabled flag, so order history stays reachable even while isBusy
            // is true, and it is shown for every target.
            TextButton(
                onClick = onViewOrders,
                modifier = Modifier.testTag("payment_success_orders"),
            ) {
                Text(text = "查看历史订单", color = secondaryColor)
            }
        }
    }
}
