package com.talvedor.lushu.android

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.commerce.CommercePurchaseRoutingScreen
import com.talvedor.lushu.android.features.commerce.CommerceViewModel
import com.talvedor.lushu.android.features.listings.ActivitySignupLaunch
import com.talvedor.lushu.android.features.listings.ActivitySignupViewModel
import com.talvedor.lushu.android.features.listings.BenefitSignupScreen
import com.talvedor.lushu.android.features.listings.BenefitSignupViewModel
import com.talvedor.lushu.android.features.membership.MembershipRedemptionOutcome
import com.talvedor.lushu.android.features.membership.MembershipScreen
import com.talvedor.lushu.android.features.membership.MembershipViewModel
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel

@Composable
private fun AnimatedContentScope.membershipRoute(
    authViewModel: AuthViewModel,
    weChatPayViewModel: WeChatPayViewModel,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    val authState by authViewModel.uiState.collectAsState()
    // The key includes the session identity, so signing in or out gives a new MembershipViewModel
    // instead of keeping the previous account's state.
    val membershipOwnerKey = "membership-${authState.sessionIdentity}"
    val viewModel = viewModel<MembershipViewModel>(
        key = membershipOwnerKey,
    )
    MembershipScreen(
        viewModel = viewModel,
        weChatPayViewModel = weChatPayViewModel,
        isSignedIn = authState.isSignedIn,
        accountAccessIdentity = authState.sessionIdentity,
        onBack = remember(navController) { { navController.popBackStack() } },
        onGoSearch = remember(navController) {
            {
                // If the screen below is a route page, going back to it replaces opening search,
                // so no second route stack builds up.
                val returnedToRoute = navController.previousBackStackEntry
                    ?.destination
                    ?.route
                    ?.startsWith("route/") == true
                if (returnedToRoute) {
                    navController.popBackStack()
                } else {
                    navController.navigate("search") { launchSingleTop = true }
                }
            }
        },
        onLogin = remember(navController) { { navController.navigateToLogin() } },
        onOpenUserAgreement = remember(navController) {
            { navController.navigate(webRoute("https://www.travel-app.example/legal/user-agreement.html")) }
        },
        onOpenPrivacyPolicy = remember(navController) {
            { navController.navigate(webRoute("https://www.travel-app.example/legal/privacy-policy.html")) }
        },
        onOpenOrders = remember(navController) { { navController.navigate("orders") } },
        onOpenMembershipRedemption = remember(navController) {
            { outcome: MembershipRedemptionOutcome ->
                when (outcome) {
                    is MembershipRedemptionOutcome.Route ->
                        navController.navigate("route/${outcome.routeId}")
                    is MembershipRedemptionOutcome.Membership ->
                        navController.navigate("myRoutes")
                }
            }
        },
        onOpenWebUrl = remember(navController) { { url: String -> navController.navigate(webRoute(url)) } },
    )
}

/**
 * 打开活动报名页；日期范围或进度文本为空白时以 "-" 代替。
 */
private fun activitySignupLaunched(
    navController: NavHostController,
    activityId: Long,
    signupLaunch: ActivitySignupLaunch,
) {
    // Uri.encode also escapes "/", so a title or text keeps to one path segment; the "-" keeps
    // empty text out of a segment.
    val dates = signupLaunch.dateRangeText.ifBlank { "-" }
    val headcount = signupLaunch.progressText.ifBlank { "-" }
    navController.navigate(
        "activitySignup/$activityId/${Uri.encode(signupLaunch.activityTitle)}/${Uri.encode(dates)}/${Uri.encode(headcount)}",
    ) { launchSingleTop = true }
}

/** 报名提交后跳转预约页，并将当前报名页出栈。 */
private fun activitySignupApplied(
    viewModel: ActivitySignupViewModel,
    navController: NavHostController,
    entry: NavBackStackEntry,
    applyId: String,
    checkoutMode: Boolean,
) {
    // The submission is consumed before leaving the page, so the same apply result is not handled
    // a second time.
    viewModel.consumeSubmission()
    navController.navigate("reservation/SELF_DRIVING/${Uri.encode(applyId)}?checkout=$checkoutMode") {
        // Inclusive popUpTo removes the signup page, so Back from the reservation page skips it.
        popUpTo(entry.destination.id) { inclusive = true }
        launchSingleTop = true
    }
}

@Composable
private fun CommerceRoute(
    navController: NavHostController,
    viewModel: CommerceViewModel,
    authState: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // Without an id argument nothing is drawn.
    val id = entry.arguments?.getLong("id") ?: return
    val isSignedIn = authState.value.isSignedIn
    if (!isSignedIn) {
        // 未登录时转到登录页。
        LaunchedEffect(Unit) {
            navController.navigateToLogin()
        }
        return
    }
    // id 须落在闭区间 1..Int.MAX_VALUE，才能安全转为 Int。
    if (id !in 1L..Int.MAX_VALUE.toLong()) {
        Text("商品信息有误，请返回重试")
        return
    }
    val title = entry.arguments?.getString("title") ?: "会员福利"
    // The range check above ensures toInt keeps the same value.
    val numericId = id.toInt()
    CommercePurchaseRoutingScreen(
        benefitItemId = numericId,
        controller = viewModel.controller,
        onBack = { navController.popBackStack() },
        onPurchase = {
            navController.navigate("commercePurchase/$id") {
                // The purchase page replaces this entry, so Back does not return to the routing
                // screen.
                popUpTo(entry.destination.id) { inclusive = true }
                launchSingleTop = true
            }
        },
    ) {
        BenefitSignupContent(
            benefitItemId = id,
            benefitItemTitle = title,
            navController = navController,
            entry = entry,
            authState = authState,
        )
    }
}

@Composable
private fun BenefitSignupContent(
    benefitItemId: Long,
    benefitItemTitle: String,
    navController: NavHostController,
    entry: NavBackStackEntry,
    authState: State<AuthViewModel.UiState>,
) {
    // The key combines item id and session identity, so each item and each account gets its own
    // ViewModel.
    val signupViewModel = viewModel<BenefitSignupViewModel>(
        key = "benefit-signup-${benefitItemId}-${authState.value.sessionIdentity}",
    )
    BenefitSignupScreen(
        benefitItemId = benefitItemId,
        benefitItemTitle = benefitItemTitle,
        viewModel = signupViewModel,
        onBack = { navController.popBackStack() },
        onApplied = { applyId, checkoutMode ->
            benefitSignupApplied(navController, entry, applyId, checkoutMode)
        },
    )
}
