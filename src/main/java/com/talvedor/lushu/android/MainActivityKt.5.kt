package com.talvedor.lushu.android

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.features.commerce.CommerceAddressesScreen
import com.talvedor.lushu.android.features.commerce.CommerceOrderScreen
import com.talvedor.lushu.android.features.commerce.CommerceViewModel
import com.talvedor.lushu.android.features.payment.WeChatPayService
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.android.features.tripplans.TripPlanListScreen
import com.talvedor.lushu.android.features.tripplans.TripPlanListViewModel
import com.talvedor.lushu.android.features.tripplans.v4.Trip40NewScreen
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

// Route content for the commerce order screen; signed-out users are sent to login.
@Composable
private fun AnimatedContentScope.commerceOrderRoute(
    controller: NavHostController,
    commerceModel: CommerceViewModel,
    context: Context,
    pay: WeChatPayViewModel,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // LaunchedEffect(Unit) fires once while this branch stays composed, so recomposition does not
    // push login again. The return keeps the order screen from rendering meanwhile.
    if (!state.value.isSignedIn) { LaunchedEffect(Unit) { controller.navigateToLogin() }; return }
    // Without an orderId the route renders nothing.
    val orderId = entry.arguments?.getString("orderId") ?: return
    CommerceOrderScreen(orderId, commerceModel.controller, { controller.popBackStack() }, {
        // WeChat is checked on each pay tap, so installing it later works without reopening the
        // screen.
        if (WeChatPayService.isAvailable(context)) pay.purchaseCommerceOrder(it)
        else OperationFeedbackCenter.show("没有检测到微信，请先安装微信再支付", OperationFeedbackType.Error)
    })
}

/**
 * Route content for the address list; signed-out users are sent to login the same way as the order
 * route.
 */
@Composable
private fun AnimatedContentScope.commerceAddressesRoute(
    controller: NavHostController,
    commerceModel: CommerceViewModel,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    if (!state.value.isSignedIn) { LaunchedEffect(Unit) { controller.navigateToLogin() }; return }
    // A missing "select" argument means browse mode. Choosing an address only pops back.
    CommerceAddressesScreen(
        commerceModel = commerceModel.controller,
        selectMode = entry.arguments?.getBoolean("select") ?: false,
        onBack = { controller.popBackStack() },
        onSelected = { controller.popBackStack() },
    )
}

@Composable
private fun AnimatedContentScope.tripPlanListRoute(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // No sign-in gate here; the list offers login through onLogin. The view model key includes
    // sessionIdentity, so a different session gets a fresh model instead of the previous user's
    // list.
    TripPlanListScreen(
        model = viewModel<TripPlanListViewModel>(key = "trip-plans-${state.value.sessionIdentity}"),
        onOpen = { controller.navigate("tripPlanDetail/$it") },
        onCreate = { controller.navigate("tripPlanWizard") },
        onBack = { controller.popBackStack() },
        onLogin = { controller.navigateToLogin() },
    )
}

@Composable
private fun AnimatedContentScope.trip40NewRoute(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    if (!state.value.isSignedIn) { LaunchedEffect(Unit) { controller.navigateToLogin() }; return }
    // Keyed on the session so the screen state resets when the signed-in user changes.
    key(state.value.sessionIdentity) {
        Trip40NewScreen(
            onBack = { controller.popBackStack() },
            onNavigate = { controller.navigate("route/$it") },
            onMembershipClick = { controller.navigate("membership") },
            onCloudTripCreated = { openCreatedCloudTrip(controller, it) },
        )
    }
}
