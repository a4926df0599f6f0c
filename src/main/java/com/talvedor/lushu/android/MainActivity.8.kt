package com.talvedor.lushu.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.features.benefits.BenefitPaymentOutcome
import com.talvedor.lushu.android.features.benefits.BenefitSuccessScreen
import com.talvedor.lushu.android.features.commerce.CommerceOrdersScreen
import com.talvedor.lushu.android.features.commerce.CommercePurchaseScreen
import com.talvedor.lushu.android.features.commerce.CommerceViewModel

@Composable
private fun AnimatedContentScope.benefitSuccessRoute(nav: NavHostController, mainScreenIndex: MutableIntState, benefitUi: State<BenefitUiState>, entry: NavBackStackEntry) {
        val orderId = entry.arguments?.getString("orderId") ?: return
        // Only an order that matches this route's id and whose payment succeeded is shown, so a
        // stale order from another purchase falls through to the redirect.
        val success = benefitUi.value.order?.takeIf { it.id == orderId && benefitUi.value.payment == BenefitPaymentOutcome.SUCCESS }
        if (success == null) {
            // No successful payment for this order in state: leave for the order page instead.
            LaunchedEffect(orderId) { nav.orderMissingRedirect(orderId, entry) }
            return
        }
        BenefitSuccessScreen(
            order = success,
            products = benefitUi.value.products,
            onOpenDetail = { nav.navigate("benefitOrder/$orderId") { popUpTo(entry.destination.id) { inclusive = true } } },
            onOpenPrizes = { mainScreenIndex.intValue = 2; nav.popBackStack("main", inclusive = false) },
            onOpenBenefit = { pointsId -> nav.navigate("benefitV2/$pointsId") },
        )
    }
    
@Composable
private fun AnimatedContentScope.commercePurchaseRoute(nav: NavHostController, commerce: CommerceViewModel, authUi: State<AuthViewModel.UiState>, entry: NavBackStackEntry) {
        if (!authUi.value.isSignedIn) {
            // Keyed on Unit, the redirect runs once when the route enters composition, not on
            // every recomposition.
            LaunchedEffect(Unit) { nav.commerceSignInRedirect() }
            return
        }
        // Bundle.getLong yields 0 for a missing key, which the range check below turns into the
        // error text.
        val id = entry.arguments?.getLong("id") ?: return
        // The product id has to be positive and fit in an Int.
        if (id !in 1L..Int.MAX_VALUE.toLong()) {
            Text("商品信息有误，请返回重试")
            return
        }
        CommercePurchaseScreen(
            productId = id.toInt(),
            controller = commerce.controller,
            onBack = { nav.popBackStack() },
            onOpenOrders = { nav.navigate("commerceOrders") },
            onOpenAddressManager = { nav.navigate("commerceAddresses?select=true") },
            onOpenOrderDetail = { orderId ->
                nav.navigate("commerceOrder/$orderId") {
                    // Replacing the purchase entry keeps back from order detail off the finished
                    // purchase screen; single-top stops a repeated callback stacking duplicates.
                    popUpTo(entry.destination.id) { inclusive = true }
                    launchSingleTop = true
                }
            },
            onOpenWebProgress = { url ->
                nav.navigate(webRoute(url))
            },
        )
}
    
@Composable
private fun AnimatedContentScope.commerceOrdersRoute(nav: NavHostController, commerce: CommerceViewModel, authUi: State<AuthViewModel.UiState>, entry: NavBackStackEntry) {
        if (!authUi.value.isSignedIn) {
            LaunchedEffect(Unit) { nav.commerceOrdersSignInRedirect() }
            return
        }
        CommerceOrdersScreen(
            controller = commerce.controller,
            onBack = { nav.popBackStack() },
            onOpenOrder = { orderId -> nav.navigate("commerceOrder/$orderId") },
            onOpenAddresses = { nav.navigate("commerceAddresses") },
        )
    }
    
private fun NavHostController.commerceSignInRedirect() {
    // The gated entry is popped first, so backing out of sign-in does not land on it and redirect
    // again.
    popBackStack()
    navigate(Routes.Auth)
}

private fun NavHostController.commerceOrdersSignInRedirect() {
    popBackStack()
    navigate(Routes.Auth)
}

private fun NavHostController.orderMissingRedirect(orderId: String, entry: NavBackStackEntry) {
    navigate("benefitOrder/$orderId") { popUpTo(entry.destination.id) { inclusive = true } }
}
