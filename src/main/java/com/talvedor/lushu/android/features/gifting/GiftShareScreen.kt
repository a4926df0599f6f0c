/*
 * Shows the third step of gifting a route: the gift just created, read from the view model's
 * annualState.createResult, with actions to send or copy its one-time claim token, revoke it while
 * it is pending, or open its record. Three local flags drive the screen: one for the revoke
 * dialog, one for the exit dialog, and one recording that the token was copied successfully. Both
 * back paths go through requestExit. It asks for confirmation while the gift is shareable and the
 * token has not been copied. Messages from the view model appear as toasts and are then handed
 * back through consumeMessage.
 */
package com.talvedor.lushu.android.features.gifting

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsGhostButton
import com.talvedor.lushu.android.ui.components.PtlsTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

@Composable
fun GiftShareScreen(
    viewModel: GiftViewModel,
    onBack: () -> Unit,
    onShare: (GiftSharePayload) -> Unit,
    onCopy: (String) -> Boolean,
    onOpenRecord: (String) -> Unit,
) {
    // Collecting the state flow recomposes the screen whenever annualState changes, so gift,
    // busyKey, error and message always reflect the latest value.
    val state by viewModel.annualState.collectAsState()
    val gift = state.createResult
    val context = LocalContext.current
    var confirmRevoke by remember { mutableStateOf(false) }
    var confirmExit by remember { mutableStateOf(false) }
    // The flag is keyed by giftId, so a different gift starts unhandled. rememberSaveable lets it
    // survive configuration changes. It is set only when onCopy returns true; sharing does not set
    // it.
    var claimTokenHandled by rememberSaveable(gift?.giftId) { mutableStateOf(false) }
    // The top-bar back icon and the system back both call this lambda, so the exit guard is the
    // same on both paths.
    val requestExit = {
        if (shouldConfirmGiftShareExit(gift?.isShareable == true, claimTokenHandled)) {
            confirmExit = true
        } else {
            onBack()
        }
    }
    // System back is always intercepted here. While any busyKey is set, such as during a revoke,
    // pressing back does nothing.
    BackHandler {
        if (state.busyKey == null) requestExit()
    }
    // Keying on the message restarts the effect for each new value. Calling consumeMessage after
    // the toast lets the view model clear the text it has already shown.
    LaunchedEffect(state.message) {
        state.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeMessage()
        }
    }
    // The dialog needs both the flag and a Pending gift, so it disappears if the status changes
    // while it is open. The check also smart-casts gift to non-null for the revoke call. Closing
    // the dialog before revoking stops it from showing again while the request runs.
    if (confirmRevoke && gift?.status == GiftStatus.Pending) {
        AlertDialog(
            onDismissRequest = { confirmRevoke = false },
            confirmButton = {
                Button(
                    onClick = {
                        confirmRevoke = false
                        viewModel.revoke(gift.giftId)
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = PtlsColors.error.copy(alpha = 0.13f),
                        contentColor = PtlsColors.error,
                    ),
                    shape = PtlsShapes.small,
                ) { Text("确认撤回") }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { confirmRevoke = false },
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.Transparent,
                        contentColor = PtlsColors.secondaryText,
                    ),
                    border = BorderStroke(1.5.dp, PtlsColors.brandPanel.copy(alpha = 0.17f)),
                    shape = PtlsShapes.small,
                ) { Text("保留") }
            },
            title = { Text("撤回赠送？") },
            text = { Text("撤回后 claim_token 立即失效，请先确认朋友还没有领取。") },
            containerColor = PtlsColors.secondaryBackground,
        )
    }
    // The dialog is shown only while the gift is still shareable. The confirm button keeps the
    // user on the page; only the dismiss button calls onBack and gives up the token.
    if (confirmExit && gift?.isShareable == true) {
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            confirmButton = {
                Button(
                    onClick = { confirmExit = false },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = PtlsColors.brandGreen,
                        contentColor = PtlsColors.inverseText,
                    ),
                ) { Text("留在本页") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        confirmExit = false
                        onBack()
                    },
                ) { Text("离开并丢弃") }
            },
            title = { Text("确认离开赠送第三步？") },
            text = { Text("claim_token 只展示这一次，离开后当前页面不能恢复完整验证码。") },
            containerColor = PtlsColors.secondaryBackground,
        )
    }

    Column(modifier = Modifier.fillMaxSize().background(PtlsColors.pageBackground)) {
        PtlsTopBar(
            title = "发给朋友",
            leading = {
                IconButton(onClick = requestExit) {
                    PtlsFinalIcon(PtlsFinalIcon.Back, Modifier.size(24.dp), PtlsColors.primaryText)
                }
            },
        )
        // weight(1f) gives the scrolling body all the height below the top bar, so long content
        // scrolls instead of pushing the bar off screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The value 3 marks this as the third step, matching the title of the exit dialog.
            GiftProgress(3)
            // Without a create result there is nothing to share or revoke, so only a notice is
            // shown, pointing the user back to the gift records.
            if (gift == null) {
                GiftErrorCard("本次赠送信息只保留在当前操作中，请返回赠送记录确认状态。")
            } else {
                GiftShareCard(gift)
                if (gift.isShareable) {
                    GiftOneTimeNotice()
                    // A null token becomes an empty string, so sharing and copying still receive a
                    // non-null value.
                    val claimToken = gift.claimToken.orEmpty()
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        PtlsBrandPillButton(
                            text = "微信分享",
                            onClick = { onShare(sharePayload(gift, claimToken)) },
                            modifier = Modifier.weight(1f),
                        )
                        PtlsGhostButton(
                            text = "复制领取凭证",
                            onClick = {
                                if (onCopy(claimToken)) {
                                    // Only a successful copy counts as handling the token, and
                                    // that turns off the exit confirmation.
                                    claimTokenHandled = true
                                }
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                GiftShareStatus(gift)
                // The view model's error card sits under the status, whatever the gift's status.
                state.error?.let { GiftErrorCard(it) }
                // Revoke is offered only for Pending gifts; any other status links to the record
                // instead. The label switches to a progress text only when busyKey equals
                // "revoke:" plus this giftId. For example, giftId "g1" needs busyKey "revoke:g1".
                // Any other non-null busyKey still disables the button.
                if (gift.status == GiftStatus.Pending) {
                    PtlsGhostButton(
                        text = if (state.busyKey == "revoke:${gift.giftId}") "正在撤回" else "撤回赠送",
                        onClick = { confirmRevoke = true },
                        enabled = state.busyKey == null,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    PtlsGhostButton(
                        text = "查看赠送记录",
                        onClick = { onOpenRecord(gift.giftId) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * Builds the share content: a short title with the route title, and a body with the route title,
 * the claim token on its own line, and how to claim it in the app.
 */
private fun sharePayload(
    gift: GiftCreateResult,
    claimToken: String,
): GiftSharePayload = GiftSharePayload(
    "送你一条${gift.routeTitle}",
    "送你一条「${gift.routeTitle}」自驾攻略。\n" +
        "领取凭证：$claimToken\n" +
        "打开平头路书，在“领取线路”中粘贴领取。",
)

/**
 * Branded summary card: icon, route title, a fixed description of what is included, and a pill
 * showing how long the route can be used.
 */
@Composable
private fun GiftShareCard(gift: GiftCreateResult) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.brandPanel, RoundedCornerShape(16.dp))
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(58.dp)
                .background(PtlsColors.brandGoldLight.copy(alpha = 0.16f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            PtlsFinalIcon(PtlsFinalIcon.TabWelfare, Modifier.size(30.dp), PtlsColors.brandGoldLight)
        }
        Text(
            "送你一条",
            modifier = Modifier.padding(top = 14.dp),
            color = PtlsColors.inverseText.copy(alpha = 0.72f),
        )
        Text(
            text = gift.routeTitle,
            modifier = Modifier.padding(top = 4.dp),
            color = PtlsColors.inverseText,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 20.sp,
            textAlign = TextAlign.Center,
        )
        Text(
            "完整线路、每日行程、高清线路图与全程攻略",
            modifier = Modifier.padding(top = 8.dp),
            color = PtlsColors.inverseText.copy(alpha = 0.75f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
        // A non-null month count is put into the pill text, so 12 reads "领取成功后 12 个月内可用". A null
        // count falls back to a fixed line saying the period depends on the claim result.
        val entitlementLabel = gift.entitlementMonths?.let { "领取成功后 $it 个月内可用" } ?: "使用期限以领取结果为准"
        Text(
            entitlementLabel,
            modifier = Modifier
                .padding(top = 14.dp)
                .background(PtlsColors.inverseText.copy(alpha = 0.10f), CircleShape)
                .padding(horizontal = 14.dp, vertical = 7.dp),
            color = PtlsColors.inverseText,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp,
        )
    }
}

/**
 * Status block: the status label, coloured by giftStatusColor, with giftShareStatusLine and the
 * token expiry formatted by formatGiftDate.
 */
@Composable
private fun GiftShareStatus(gift: GiftCreateResult) {
    val statusColor = giftStatusColor(gift.status)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("领取状态", color = PtlsColors.bodyText, fontWeight = FontWeight.Bold)
            Text(gift.status.label, color = statusColor, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(PtlsColors.secondaryBackground, RoundedCornerShape(12.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(giftShareStatusLine(gift.status), color = PtlsColors.bodyText, fontWeight = FontWeight.SemiBold)
            Text("凭证失效时间：${formatGiftDate(gift.claimExpiresAt)}", color = PtlsColors.secondaryText, fontSize = 12.sp)
        }
    }
}

@Composable
private fun GiftOneTimeNotice() {
    val warningColor = Color(0xFFC68A3A)
    // IntrinsicSize.Min gives the row a fixed height, so fillMaxHeight on the accent bar matches
    // the height of the text column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x1CC68A3A)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(warningColor),
        )
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                "凭证只生成这一次",
                color = warningColor,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
            )
            Text(
                "离开本页后这份凭证就发不出去了，请先发送或复制给朋友。",
                color = PtlsColors.secondaryText,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Confirmation is needed only while the token can still be shared and has not been copied. For
 * example, (true, false) returns true, while (true, true) and (false, false) return false.
 */
fun shouldConfirmGiftShareExit(
    isShareable: Boolean,
    claimTokenHandled: Boolean,
): Boolean = isShareable && !claimTokenHandled

/**
 * Maps each of the five statuses to a theme colour; the same mapping colours the status label.
 */
fun giftStatusColor(status: GiftStatus) = when (status) {
    GiftStatus.Pending -> PtlsColors.warning
    GiftStatus.Claimed -> PtlsColors.success
    GiftStatus.Revoked -> PtlsColors.secondaryText
    GiftStatus.Expired -> PtlsColors.error
    GiftStatus.Unknown -> PtlsColors.tertiaryText
}

/**
 * Pending and Unknown get their own sentences. Any other status uses a fixed prefix followed by
 * its label, so Claimed shows the prefix and then Claimed's label.
 */
fun giftShareStatusLine(status: GiftStatus) = when (status) {
    GiftStatus.Pending -> "领取凭证等待朋友使用"
    GiftStatus.Unknown -> "本次赠送的状态还在确认"
    else -> "本次赠送${status.label}"
}
