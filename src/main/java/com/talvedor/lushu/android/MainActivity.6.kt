package com.talvedor.lushu.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.features.benefits.BenefitDetailScreen
import com.talvedor.lushu.android.features.benefits.BenefitMethod
import com.talvedor.lushu.android.features.benefits.BenefitUiState
import com.talvedor.lushu.android.features.benefits.BenefitViewModel
import com.talvedor.lushu.android.features.commerce.CommerceViewModel
import com.talvedor.lushu.android.features.gifting.GiftViewModel
import com.talvedor.lushu.android.features.payment.WeChatPayService
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.android.features.routedetail.hz.HzBookingHost
import com.talvedor.lushu.android.features.routedetail.hz.HzBookingViewModel
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

// Replaces the current destination with the partner benefit reservation screen.
private fun navigateToReservation(
    controller: NavHostController,
    entry: NavBackStackEntry,
    applyId: String,
    checkout: Boolean
) {
    // The apply id is URI-encoded so characters like "/" or "?" cannot split the route. Popping
    // this entry inclusively means back skips the detail screen, and launchSingleTop avoids
    // stacking a duplicate reservation screen.
    controller.navigate("reservation/PARTNER_BENEFIT/${Uri.encode(applyId)}?checkout=${checkout}") {
        popUpTo(entry.destination.id) {
            inclusive = true
        }
        launchSingleTop = true
    }
}
@Composable
private fun benefitDetailContent(
    entry: NavBackStackEntry,
    navController: NavHostController,
    authState: State<AuthViewModel.UiState>,
    commerceViewModel: CommerceViewModel,
    benefitViewModel: BenefitViewModel,
    giftViewModel: GiftViewModel,
    benefitState: State<BenefitUiState>,
    weChatPayViewModel: WeChatPayViewModel,
    enabledState: State<Boolean>,
    context: Context
) {
    // Without arguments nothing is rendered, not even the booking host.
    entry.arguments?.let { args ->
        val id = args.getInt("id")
        // One booking view model per signed-in session.
        val hzViewModel = viewModel<HzBookingViewModel>(key = "benefit-hz-${authState.value.sessionIdentity}")
        val hzState = hzViewModel.uiState.collectAsState()
        val annualState = giftViewModel.annualState.collectAsState()
        // Reruns whenever the benefit id, its method or its eligibility changes, including their
        // first move from null to loaded.
        LaunchedEffect(
            id,
            benefitState.value.product?.policy?.method,
            benefitState.value.eligibility?.eligible
        ) {
            hzBookingSessionEffect(
                benefitId = id,
                giftViewModel = giftViewModel,
                hzViewModel = hzViewModel,
                benefitState = benefitState
            )
        }
        BenefitDetailScreen(
            benefitId = id,
            controller = benefitViewModel.controller,
            commerceController = commerceViewModel.controller,
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
            onLogin = remember(navController) { { navController.navigateToLogin(); Unit } },
            onMembership = remember(navController) { { navController.navigate("membership"); Unit } },
            onOpenMethod = remember(
                navController, annualState, hzViewModel, benefitState
            ) {
                { method: BenefitMethod ->
                    if (method == BenefitMethod.ROUTE_GIFT) {
                        // Only an exact zero sends the user to history. A quota that is still null
                        // opens the annual gift screen.
                        navController.navigate(
                            if (annualState.value.quota?.totalRemaining == 0) {
                                "giftHistory"
                            } else {
                                "annualGift"
                            }
                        )
                    } else {
                        // The first flag is whether the user is eligible. The second is whether
                        // eligibility has loaded at all, so "not eligible" and "unknown" stay
                        // apart.
                        hzViewModel.trigger(
                            benefitState.value.eligibility?.eligible == true,
                            benefitState.value.eligibility != null
                        )
                    }
                    Unit
                }
            },
            onOpenClaims = remember(navController) {
                { navController.navigate("benefitClaims") }
            },
            onOpenOrders = remember(navController) {
                { orderId: String -> navController.navigate("benefitOrder/$orderId") }
            },
            onPayOrder = remember(context, weChatPayViewModel) {
                { orderId: String ->
                    if (WeChatPayService.isAvailable(context)) {
                        weChatPayViewModel.purchaseBenefitOrder(orderId)
                    } else {
                        // With WeChat missing, no order payment is started and only an error
                        // notice is shown.
                        OperationFeedbackCenter.show(
                            "没有检测到微信，请先安装微信再支付",
                            OperationFeedbackType.Error
                        )
                    }
                    Unit
                }
            },
            enabled = enabledState.value,
            methodLabel = when (benefitState.value.product?.policy?.method) {
                // Order matters. Loading outranks a failed activation, and both outrank a
                // confirmed opening.
                BenefitMethod.HUAZHU -> when {
                    hzState.value.isLoading -> "正在确认开通结果"
                    hzState.value.activationFailed -> "再试一次"
                    hzState.value.confirmedOpen -> "去订房"
                    else -> "立即领取"
                }
                else -> if (annualState.value.quota?.totalRemaining == 0) "查看赠送记录" else "去赠送"
            },
            methodMessage = when (benefitState.value.product?.policy?.method) {
                // While the quota is null no message is shown, rather than a count of zero.
                BenefitMethod.ROUTE_GIFT -> annualState.value.quota?.let { quota ->
                    "今年还能送 ${quota.totalRemaining} 条"
                }
                else -> if (hzState.value.confirmedOpen) "已开通，可以反复订房" else null
            },
            methodBusy = hzState.value.isLoading ||
                (benefitState.value.product?.policy?.method == BenefitMethod.ROUTE_GIFT &&
                    annualState.value.isLoading),
            onOpenClaim = remember(navController) {
                { claimId: String -> navController.navigate("benefitClaim/$claimId") }
            }
        )
        // Hosted beside the detail screen so booking UI driven by this view model shows over it.
        // Web links open through the in-app web route.
        HzBookingHost(
            viewModel = hzViewModel,
            onOpenUrl = remember(navController) {
                { url: String -> navController.navigate(webRoute(url)) }
            }
        )
    }
}

private suspend fun hzBookingSessionEffect(
    benefitId: Int,
    giftViewModel: GiftViewModel,
    hzViewModel: HzBookingViewModel,
    benefitState: State<BenefitUiState>
) {
    // The config is loaded before the benefit is observed, since the calls run in sequence inside
    // the effect.
    hzViewModel.loadConfig()
    giftViewModel.observeBenefit(benefitId)
}
