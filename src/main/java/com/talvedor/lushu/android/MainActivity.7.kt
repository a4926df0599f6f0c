package com.talvedor.lushu.android

import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.talvedor.lushu.android.features.benefits.BenefitClaimScreen
import com.talvedor.lushu.android.features.benefits.BenefitOrderScreen
import com.talvedor.lushu.android.features.benefits.BenefitRecordsScreen
import com.talvedor.lushu.android.features.benefits.BenefitViewModel
import com.talvedor.lushu.android.features.payment.WeChatPayService
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

private fun NavGraphBuilder.BenefitRecordsNavEntry(navController: NavHostController, benefitViewModel: BenefitViewModel, selectedTabIndex: MutableIntState, authState: State<AuthViewModel.UiState>) {
    composable("benefitRecords") { backStackEntry ->
        if (!authState.value.isSignedIn) {
            // The Unit key runs the effect once while this entry stays in composition; nothing
            // else is drawn for a signed-out user.
            LaunchedEffect(Unit) { benefitRecordsSignInEffect(navController) }
            return@composable
        }
        BenefitRecordsScreen(
            controller = benefitViewModel.controller,
            isClaims = false,
            onBack = remember(navController) { { navController.popBackStack() } },
            onBenefitSelected = remember(navController) { { orderId -> navController.navigate("benefitOrder/$orderId") } },
            onBenefitClaimed = remember(selectedTabIndex, navController) { { benefitScreenPop(navController, selectedTabIndex) } },
            onNavigateToLegacyOrders = remember(navController) { { navController.navigate("legacyBenefitOrders") } },
            onBenefitOrderPurchased = remember(navController) { { orderId -> navController.navigate("benefitOrder/$orderId?primary=true") } }
        )
    }
}

// Switches the main screen to tab 2 and returns to it.
private fun benefitScreenPop(navController: NavHostController, selectedTabIndex: MutableIntState) {
    // Set before the pop so that "main" already sees the new tab when it comes back to the top.
    selectedTabIndex.intValue = 2
    // Keeps "main" on the stack and pops everything above it; with saveState false, the popped
    // screens' state is dropped rather than saved for later restore.
    navController.popBackStack("main", inclusive = false, saveState = false)
}

private fun NavGraphBuilder.BenefitClaimsNavEntry(navController: NavHostController, benefitViewModel: BenefitViewModel, selectedTabIndex: MutableIntState, authState: State<AuthViewModel.UiState>) {
    composable("benefitClaims") { backStackEntry ->
        if (!authState.value.isSignedIn) {
            LaunchedEffect(Unit) { benefitClaimsSignInEffect(navController) }
            return@composable
        }
        // Uses the same screen as "benefitRecords" with isClaims true; selections go to the
        // "benefitClaim" route and legacy orders go to "reservations".
        BenefitRecordsScreen(
            controller = benefitViewModel.controller,
            isClaims = true,
            onBack = remember(navController) { { navController.popBackStack() } },
            onBenefitSelected = remember(navController) { { benefitId -> navController.navigate("benefitClaim/$benefitId") } },
            onBenefitClaimed = remember(selectedTabIndex, navController) { { benefitScreenPop(navController, selectedTabIndex) } },
            onNavigateToLegacyOrders = remember(navController) { { navController.navigate("reservations") } },
            onBenefitOrderPurchased = remember(navController) { { benefitId -> navController.navigate("benefitClaim/$benefitId?primary=true") } }
        )
    }
}

private fun NavGraphBuilder.BenefitClaimNavEntry(navController: NavHostController, benefitViewModel: BenefitViewModel, authState: State<AuthViewModel.UiState>) {
    // "primary" is an optional query argument, so "benefitClaim/{id}" alone also matches.
    composable(
        route = "benefitClaim/{id}?primary={primary}",
        arguments = listOf(
            navArgument("id") { type = NavType.StringType },
            navArgument("primary") { type = NavType.BoolType; defaultValue = false }
        )
    ) { backStackEntry ->
        if (!authState.value.isSignedIn) {
            LaunchedEffect(Unit) { benefitClaimSignInEffect(navController) }
            return@composable
        }
        // A missing "id" argument renders an empty destination instead of failing.
        val benefitId = backStackEntry.arguments?.getString("id") ?: return@composable
        // "primary" is optional in the route and defaults to false; the == true check also yields
        // false when the arguments bundle is null.
        BenefitClaimScreen(
            benefitId = benefitId,
            controller = benefitViewModel.controller,
            onBack = remember(navController) { { navController.popBackStack() } },
            onNavigateToV2 = remember(navController) { { tourId -> navController.navigate("benefitV2/$tourId") } },
            isPrimary = backStackEntry.arguments?.getBoolean("primary") == true
        )
    }
}

private fun NavGraphBuilder.BenefitOrderNavEntry(navController: NavHostController, benefitViewModel: BenefitViewModel, context: Context, weChatPayViewModel: WeChatPayViewModel, authState: State<AuthViewModel.UiState>, isWeChatPayPending: State<Boolean>) {
    composable(
        route = "benefitOrder/{orderId}?primary={primary}",
        arguments = listOf(
            navArgument("orderId") { type = NavType.StringType },
            navArgument("primary") { type = NavType.BoolType; defaultValue = false }
        )
    ) { backStackEntry ->
        if (!authState.value.isSignedIn) {
            LaunchedEffect(Unit) { benefitOrderSignInEffect(navController) }
            return@composable
        }
        // A missing "orderId" argument renders an empty destination instead of failing.
        val orderId = backStackEntry.arguments?.getString("orderId") ?: return@composable
        // isWeChatPayPending is read here, so a change to it recomposes this screen with the new
        // value.
        BenefitOrderScreen(
            orderId = orderId,
            controller = benefitViewModel.controller,
            onBack = remember(navController) { { navController.popBackStack() } },
            onPay = remember(context, weChatPayViewModel) {
                { readyOrderId ->
                    if (WeChatPayService.isAvailable(context)) {
                        weChatPayViewModel.purchaseBenefitOrder(readyOrderId)
                    } else {
                        // No purchase is started without the app; the user only gets an error
                        // message.
                        OperationFeedbackCenter.show(
                            "没有检测到微信，请先安装微信再支付",
                            OperationFeedbackType.Error
                        )
                    }
                }
            },
            onNavigateToV2 = remember(navController) { { benefitId -> navController.navigate("benefitV2/$benefitId") } },
            onRefreshPayResult = remember(weChatPayViewModel) { { weChatPayViewModel.recheckOnResume() } },
            isWeChatPayPending = isWeChatPayPending.value,
            isPrimary = backStackEntry.arguments?.getBoolean("primary") == true
        )
    }
}
