/*
 * Builds the membership page: product info, the account's membership state, purchase through
 * WeChat Pay, code redemption and one bottom action chosen by membershipBottomMode. When the
 * screen opens, and whenever the account identity or sign-in changes, the session is bound first
 * and then membership and product are loaded, in that order. A second effect collects the pay view
 * model's events through VerifiedPaymentCollector for as long as the screen stays composed. All
 * text takes its colours from one light palette, which is also provided to nested content through
 * LocalMembershipPalette.
 */
package com.talvedor.lushu.android.features.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.features.payment.WeChatPayService
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

/** Which action the bottom of the membership page offers for this account. */
internal fun membershipBottomMode(isSignedIn: Boolean, state: MembershipViewModel.UiState): MembershipBottomMode = when {
    // The checks run top to bottom, so a signed-out account gets LOGIN whatever the state holds,
    // and with isCheckingMembership and membershipCheckFailed both true the result is SYNCING.
    !isSignedIn -> MembershipBottomMode.LOGIN
    state.isCheckingMembership -> MembershipBottomMode.SYNCING
    // A failed check is tested before membershipActive, so a stale active flag cannot offer USE
    // while the status is unconfirmed.
    state.membershipCheckFailed -> MembershipBottomMode.SYNC_FAILED
    // A limited membership can still be made permanent.
    state.membershipActive && !state.membershipLimited -> MembershipBottomMode.USE
    else -> MembershipBottomMode.PURCHASE
}

/**
 * The `membership` route: the product and the account's membership, purchase through WeChat Pay,
 * and redemption of a code. Payment and redemption results come from the view models.
 */
@Composable
fun MembershipScreen(
    viewModel: MembershipViewModel,
    weChatPayViewModel: WeChatPayViewModel,
    isSignedIn: Boolean,
    accountAccessIdentity: Long,
    onBack: () -> Unit,
    onGoSearch: () -> Unit,
    onLogin: () -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenMembershipRedemption: (MembershipRedemptionOutcome) -> Unit,
    onOpenWebUrl: (String) -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    // While this pay view model flag is true, the purchase button is disabled and shows its
    // creating-order label.
    val creatingOrder by weChatPayViewModel.isCreatingOrder.collectAsState()
    // The context is read during composition because the purchase click lambda needs it for
    // WeChatPayService.isAvailable and cannot read LocalContext itself.
    val context = LocalContext.current
    LaunchedEffect(accountAccessIdentity, isSignedIn) {
        // These calls run in sequence within one effect: the session is bound before either load,
        // and the whole block restarts when the identity or sign-in changes.
        viewModel.bindSession(accountAccessIdentity, isSignedIn)
        viewModel.loadMembership(isSignedIn)
        viewModel.loadProduct()
    }
    // A verified payment reloads the membership and the product.
    LaunchedEffect(weChatPayViewModel, isSignedIn) {
        // collect suspends for the life of the effect; a change in isSignedIn cancels it and
        // starts a new collection with a collector built from the new value.
        weChatPayViewModel.events.collect(VerifiedPaymentCollector(weChatPayViewModel, viewModel, isSignedIn))
    }
    // dark is always false here, so the page uses the light palette whatever the system theme.
    val palette = membershipPalette(dark = false)
    // The mode is computed on each recomposition and drives both the agreement link's confirmation
    // flag and the bottom button.
    val mode = membershipBottomMode(isSignedIn, state)
    CompositionLocalProvider(LocalMembershipPalette provides palette) {
        // verticalScroll comes before padding, so the 16dp inset scrolls along with the content.
        Column(
            Modifier.fillMaxSize().background(palette.background).statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onBack) { Text("返回", color = palette.bodyText) }
                Text(state.productTitle, color = palette.bodyText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            if (state.productSubtitle.isNotBlank()) Text(state.productSubtitle, color = palette.secondaryText)
            // A null priceText hides the price and also keeps the purchase button below disabled.
            state.priceText?.let { Text("¥$it", color = palette.accent, fontSize = 28.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("membership_price")) }
            // The retry button calls loadProduct again and shows the view model's failure message
            // when there is one.
            if (state.productLoadFailed) TextButton(viewModel::loadProduct) { Text(state.productLoadMessage ?: "点击重试", color = palette.secondaryText) }
            if (state.recentBuyCount > 0) Text("最近 ${state.recentBuyCount} 人开通", color = palette.secondaryText)
            state.routeSummary?.let { Text("已发布 ${it.publishedRouteCount} 条线路", color = palette.secondaryText) }
            when {
                // Same active-and-not-limited test as the USE case of membershipBottomMode; the
                // start-date suffix is added only when its text is not blank, so a blank date
                // leaves the plain permanent label.
                state.membershipActive && !state.membershipLimited ->
                    Text("永久会员" + state.membershipSinceDateText.takeIf { it.isNotBlank() }?.let { "，$it 起" }.orEmpty(), color = palette.bodyText)
                // Any other active membership is limited and shows its end date; an inactive one
                // shows no line at all.
                state.membershipActive -> Text("会员有效至 ${state.membershipEndDateText}", color = palette.bodyText)
            }
            if (state.purchaseNotes.isNotBlank()) Text(state.purchaseNotes, color = palette.secondaryText, fontSize = 13.sp)
            MembershipRedemption(viewModel, state, isSignedIn, palette, onOpenMembershipRedemption)
            // The links' colours are made for the dark surface, so they sit on it.
            Box(Modifier.fillMaxWidth().background(membershipPalette(dark = true).surface).padding(8.dp)) {
                // Confirmation is required only in PURCHASE mode, the one mode whose button text
                // says the user agrees to the terms.
                MembershipAgreementLink(onOpenUserAgreement, onOpenPrivacyPolicy, confirmationRequired = mode == MembershipBottomMode.PURCHASE)
            }
            TextButton(onOpenOrders) { Text("我的订单", color = palette.secondaryText) }
            val bottomModifier = Modifier.fillMaxWidth().testTag("membership_bottom_action")
            // The when covers the five modes, and every branch uses the same modifier and test
            // tag.
            when (mode) {
                MembershipBottomMode.LOGIN -> Button(onLogin, bottomModifier) { Text("登录后开通") }
                MembershipBottomMode.USE -> Button(onGoSearch, bottomModifier) { Text("去找线路") }
                // While checking, the button is disabled and its click does nothing.
                MembershipBottomMode.SYNCING -> Button({}, bottomModifier, enabled = false) { Text("正在确认会员状态") }
                // This retry reloads only the membership, not the product.
                MembershipBottomMode.SYNC_FAILED -> Button({ viewModel.loadMembership(isSignedIn) }, bottomModifier) { Text("会员状态没确认，点击重试") }
                // Enabled only when no order is being created and a price has loaded.
                MembershipBottomMode.PURCHASE -> Button(
                    onClick = {
                        // Without WeChat no order is created; only an error notice is shown.
                        if (WeChatPayService.isAvailable(context)) weChatPayViewModel.purchaseMembership()
                        else OperationFeedbackCenter.show("没有检测到微信，请先安装微信再支付", OperationFeedbackType.Error)
                    },
                    modifier = bottomModifier,
                    enabled = !creatingOrder && state.priceText != null,
                ) { Text(if (creatingOrder) "正在创建订单…" else "同意协议并开通") }
            }
        }
    }
}

/**
 * Shows the code redemption card to signed-in users only; it reads and changes redemption state
 * entirely through the view model.
 */
@Composable
private fun MembershipRedemption(
    viewModel: MembershipViewModel,
    state: MembershipViewModel.UiState,
    isSignedIn: Boolean,
    palette: MembershipPalette,
    onOpenMembershipRedemption: (MembershipRedemptionOutcome) -> Unit,
) {
    // Returning before the effect means a signed-out user never triggers beginRedemption.
    if (!isSignedIn) return
    // Keyed on Unit, so beginRedemption runs once while the card stays composed, and again if the
    // card leaves and returns, as after signing out and back in.
    LaunchedEffect(Unit) { viewModel.beginRedemption() }
    Column(Modifier.fillMaxWidth().background(palette.raisedSurface).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("兑换码", color = palette.bodyText, fontWeight = FontWeight.Bold)
        // The field shows state.cardCode, so every keystroke goes through updateCardCode, and the
        // field locks while an exchange runs.
        OutlinedTextField(state.cardCode, viewModel::updateCardCode, Modifier.fillMaxWidth().testTag("membership_card_code"), enabled = !state.isExchanging, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox is derived state: the terms count as accepted whenever
            // redemptionTermsVersion is non-null, and toggling calls acceptRedemptionTerms.
            Checkbox(state.redemptionTermsVersion != null, viewModel::acceptRedemptionTerms, enabled = !state.isExchanging)
            Text("已阅读并同意《用户服务协议》《隐私政策》", color = palette.secondaryText, fontSize = 12.sp)
        }
        // Enabled only while no exchange is running and the code is non-empty; a code of only
        // spaces counts as non-empty.
        Button(viewModel::exchange, Modifier.fillMaxWidth(), enabled = !state.isExchanging && state.cardCode.isNotEmpty()) {
            Text(if (state.isExchanging) "正在兑换…" else "兑换")
        }
        // The general message and the redemption notice are independent, so both can show at once.
        state.message?.let { Text(it, color = palette.secondaryText) }
        state.redemptionNotice?.let { Text(it, color = palette.secondaryText) }
        // takeIf turns a leftover outcome into null unless exchangeSucceeded is true, so the
        // headline and next-step button appear only after a successful exchange.
        state.redemptionOutcome?.takeIf { state.exchangeSucceeded }?.let { outcome ->
            Text(redemptionHeadline(outcome), color = palette.bodyText)
            // The success is consumed first, and then the outcome is handed to the redemption
            // page.
            Button({ viewModel.consumeExchangeSuccess(); onOpenMembershipRedemption(outcome) }) { Text(redemptionNextStepLabel(outcome)) }
        }
    }
}
