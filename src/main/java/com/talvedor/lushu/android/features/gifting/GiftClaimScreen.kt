/*
 * Renders the flow for claiming a gifted route: the user enters a claim code, previews what it
 * unlocks, and then confirms the claim. GiftClaimScreen reads all of its state from
 * viewModel.claimState and sends user actions back through updateClaimToken, previewClaim and
 * claim. Login, leaving the screen and opening the user's routes are handed to the caller's
 * callbacks. Whether state.preview is null picks the phase: code entry, or a preview with summary
 * rows and a confirm action. While isPreviewing or isClaiming is set, the back paths, the input
 * and the main button are blocked, and the private cards below draw the visual pieces.
 */
package com.talvedor.lushu.android.features.gifting

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation

@Composable
fun GiftClaimScreen(
    viewModel: GiftViewModel,
    isLoggedIn: Boolean,
    currentAccountText: String,
    onBack: () -> Unit,
    onLoginRequired: () -> Unit,
    onClaimed: () -> Unit,
    onOpenMyRoutes: () -> Unit,
) {
    // collectAsState recomposes the screen on each new claimState. preview is read into a local so
    // the null checks further down smart-cast it for the rest of this composition.
    val state by viewModel.claimState.collectAsState()
    val clipboard = LocalClipboardManager.current
    val preview = state.preview

    // Back is ignored while a preview or claim request is running.
    BackHandler {
        // The handler is always enabled, so a system back press during a request is consumed and
        // does nothing. When idle, it behaves like the top bar's back button.
        if (!state.isPreviewing && !state.isClaiming) onBack()
    }
    // The effect restarts whenever the result's giftId or the pending flag changes. Navigation is
    // consumed on the ViewModel before onClaimed runs, so the result is marked handled before the
    // caller moves away.
    LaunchedEffect(state.result?.giftId, state.resultNavigationPending) {
        if (state.result != null && state.resultNavigationPending) {
            viewModel.consumeClaimResultNavigation()
            onClaimed()
        }
    }

    Column(Modifier.fillMaxSize().background(PtlsColors.pageBackground)) {
        PtlsTopBar(
            title = "领取线路",
            leading = {
                IconButton(
                    onClick = onBack,
                    enabled = !state.isPreviewing && !state.isClaiming,
                ) {
                    PtlsFinalIcon(PtlsFinalIcon.Back, modifier = Modifier.size(22.dp), tint = PtlsColors.bodyText)
                }
            },
        )
        // weight(1f) gives the scrolling body whatever height the top bar and bottom action bar
        // leave, which keeps the action bar pinned to the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // No preview yet means the entry phase. Once the ViewModel publishes a preview, the
            // field is replaced by the preview cards.
            if (preview == null) {
                GiftClaimEntryCard()
                // The field displays state.claimToken and forwards each edit to the ViewModel, so
                // the text changes only through the ViewModel. The trailing paste button sends the
                // clipboard text as it is; a null clipboard leaves the token untouched.
                OutlinedTextField(
                    value = state.claimToken,
                    onValueChange = viewModel::updateClaimToken,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("粘贴或输入领取码") },
                    leadingIcon = {
                        PtlsFinalIcon(PtlsFinalIcon.TabWelfare, modifier = Modifier.size(18.dp), tint = PtlsColors.secondaryText)
                    },
                    supportingText = {
                        Text("领取码由赠送方分享给你", fontSize = 12.sp, color = PtlsColors.secondaryText)
                    },
                    singleLine = true,
                    enabled = !state.isPreviewing && !state.isClaiming,
                    textStyle = TextStyle(
                        color = PtlsColors.bodyText,
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 1.sp,
                    ),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = PtlsColors.secondaryBackground,
                        unfocusedContainerColor = PtlsColors.secondaryBackground,
                        focusedBorderColor = PtlsColors.brandGreen,
                        unfocusedBorderColor = PtlsColors.border,
                    ),
                    trailingIcon = {
                        TextButton(
                            onClick = {
                                clipboard.getText()?.text?.let(viewModel::updateClaimToken)
                            },
                            enabled = !state.isPreviewing && !state.isClaiming,
                        ) {
                            Text("粘贴", fontSize = 12.sp, color = PtlsColors.brandGreen, fontWeight = FontWeight.SemiBold)
                        }
                    },
                )
                // This loading row appears only in the entry phase, because isPreviewing is
                // checked inside the preview == null branch.
                if (state.isPreviewing) {
                    GiftLoading("正在确认领取内容")
                }
            } else {
                GiftClaimCard(preview)
                Column(
                    Modifier.fillMaxWidth().shadow(PtlsElevation.soft, RoundedCornerShape(12.dp))
                        .background(PtlsColors.raisedSurface, RoundedCornerShape(12.dp))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    GiftClaimSummaryRow("领取截止", formatGiftDate(preview.claimExpiresAt))
                    GiftClaimSummaryRow("会员权益", "不包含")
                    // When logged in, the row shows currentAccountText, falling back to a generic
                    // label if it is blank. When logged out, it prompts for login, which matches
                    // the bottom button's login path.
                    GiftClaimSummaryRow(
                        "领取账号",
                        if (isLoggedIn) currentAccountText.ifBlank { "当前登录账号" } else "登录后确认账号",
                    )
                    GiftClaimSummaryRow("领取状态", preview.status.label)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(PtlsColors.brandGreenLight.copy(alpha = 0.08f))
                        .drawBehind {
                            // The 3dp rectangle is drawn behind the content at full row height,
                            // forming a left accent bar. The earlier clip rounds its corners, and
                            // the 13dp horizontal padding keeps the icon clear of it.
                            drawRect(
                                color = PtlsColors.brandGreenLight,
                                size = androidx.compose.ui.geometry.Size(3.dp.toPx(), size.height),
                            )
                        }
                        .padding(horizontal = 13.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    PtlsFinalIcon(
                        PtlsFinalIcon.Person,
                        modifier = Modifier.padding(top = 1.dp).size(20.dp),
                        tint = PtlsColors.brandGreen,
                    )
                    Column {
                        Text("领取到当前账号", color = PtlsColors.brandGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text("确认后不能转赠给其他账号；权益的开始和结束时间以领取成功后显示的为准。", color = PtlsColors.secondaryText, fontSize = 12.sp, lineHeight = 18.sp)
                    }
                }
                // A non-claimable preview still renders in full but adds this error. The bottom
                // button is disabled for the same condition.
                if (!preview.claimable) {
                    GiftErrorCard("当前赠送状态为“${preview.status.label}”，不可继续领取。")
                }
                // This only asks the ViewModel to empty the token; the screen returns to entry
                // only once state.preview becomes null. It stays usable while a preview is loading
                // but not while a claim is running.
                TextButton(
                    onClick = { viewModel.updateClaimToken("") },
                    enabled = !state.isClaiming,
                ) {
                    Text("重新输入领取码", color = PtlsColors.brandGreen, fontWeight = FontWeight.SemiBold)
                }
            }

            // These two cards sit below either phase. The already-owned notice and any error show
            // regardless of whether a preview exists.
            if (state.alreadyOwned) {
                GiftAlreadyOwnedCard(onOpenMyRoutes)
            }
            state.error?.let { GiftErrorCard(it) }
        }
        // The action bar sits outside the scrolling column. navigationBarsPadding lifts it above
        // the system navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .background(PtlsColors.secondaryBackground)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // Branch order matters. isPreviewing wins first, and a non-claimable preview reads
            // "当前不可领取" even for a logged-out user. The login check also precedes isClaiming. For
            // example, a claimable preview with isLoggedIn false gives "登录后领取", and pressing it
            // calls onLoginRequired instead of claim.
            val actionText = when {
                state.isPreviewing -> "正在确认"
                preview == null -> "查看领取内容"
                !preview.claimable -> "当前不可领取"
                !isLoggedIn -> "登录后领取"
                state.isClaiming -> "正在领取"
                else -> "确认领取"
            }
            // The click mirrors the label: with no preview it requests one, otherwise it either
            // routes to login or claims.
            PtlsBrandPillButton(
                text = actionText,
                onClick = {
                    if (preview == null) viewModel.previewClaim() else {
                        if (!isLoggedIn) onLoginRequired() else viewModel.claim()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = when {
                    // Busy states always disable the button. With a preview, only claimable
                    // enables it, so a logged-out user can still press it to reach login. Without
                    // one, a token of only spaces such as "  " keeps it disabled.
                    state.isPreviewing || state.isClaiming -> false
                    preview != null -> preview.claimable
                    else -> state.claimToken.isNotBlank()
                },
            )
        }
    }
}

/**
 * Static banner shown above the code field in the entry phase. It reads no state and takes no
 * parameters.
 */
@Composable
private fun GiftClaimEntryCard() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.brandPanel, RoundedCornerShape(16.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(50.dp)
                .background(PtlsColors.brandGoldLight.copy(alpha = 0.16f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            PtlsFinalIcon(PtlsFinalIcon.TabWelfare, modifier = Modifier.size(27.dp), tint = PtlsColors.brandGoldLight)
        }
        Text(
            text = "领取朋友赠送的线路",
            color = PtlsColors.inverseText,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(top = 6.dp),
        )
        Text(
            text = "先看看线路与赠送状态，登录后再确认领取。",
            color = PtlsColors.inverseText.copy(alpha = 0.72f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Banner for a loaded preview, showing the sender, the route title and a fixed note about the
 * entitlement period.
 */
@Composable
private fun GiftClaimCard(preview: GiftClaimPreview) {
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
            PtlsFinalIcon(PtlsFinalIcon.TabWelfare, modifier = Modifier.size(30.dp), tint = PtlsColors.brandGoldLight)
        }
        // A blank senderMemberNo, for example "", falls back to the generic "车友送给你". Otherwise the
        // member number is inserted into the sentence.
        Text(
            text = preview.senderMemberNo
                .takeIf { it.isNotBlank() }
                ?.let { "会员 $it 送给你" }
                ?: "车友送给你",
            modifier = Modifier.padding(top = 14.dp),
            color = PtlsColors.inverseText.copy(alpha = 0.72f),
        )
        Text(
            text = preview.routeTitle,
            color = PtlsColors.inverseText,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 4.dp),
        )
        Text(
            text = "权益期限以领取成功后显示的为准",
            color = PtlsColors.inverseText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .padding(top = 14.dp)
                .background(PtlsColors.inverseText.copy(alpha = 0.10f), CircleShape)
                .padding(horizontal = 14.dp, vertical = 7.dp),
        )
    }
}

/**
 * Shown when the claim state reports that the route is already owned; its link hands off to
 * onOpenMyRoutes. Zero content padding lines the button text up with the card's other text.
 */
@Composable
private fun GiftAlreadyOwnedCard(onOpenMyRoutes: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.brandGreen.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("你已经有这条线路了", color = PtlsColors.bodyText, fontWeight = FontWeight.Bold)
        Text(
            "这条线路已经在你的账号里，不用重复领取。名额是否释放，以赠送方的后续操作为准。",
            color = PtlsColors.secondaryText,
            fontSize = 12.sp,
        )
        TextButton(onClick = onOpenMyRoutes, contentPadding = PaddingValues(0.dp)) {
            Text("去我的线路查看", color = PtlsColors.brandGreen, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Label/value row used in the preview summary. The value takes the remaining width through
 * weight(1f) and is end-aligned. A long value therefore wraps within its own column instead of
 * pushing the title aside.
 */
@Composable
internal fun GiftClaimSummaryRow(title: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(title, color = PtlsColors.secondaryText, fontSize = 13.sp)
        Text(
            value,
            modifier = Modifier.weight(1f).padding(start = 16.dp),
            color = PtlsColors.bodyText,
            fontSize = 13.sp,
            textAlign = TextAlign.End,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
