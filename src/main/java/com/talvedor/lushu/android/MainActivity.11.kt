package com.talvedor.lushu.android

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.android.features.profile.OrdersScreen
import com.talvedor.lushu.android.features.profile.OrdersViewModel
import com.talvedor.lushu.android.features.profile.ReservationCommerceScreen
import com.talvedor.lushu.android.features.profile.ReservationCommerceViewModel
import com.talvedor.lushu.android.features.profile.ReservationItem
import com.talvedor.lushu.android.features.profile.ReservationKind
import com.talvedor.lushu.android.features.profile.ReservationsScreen
import com.talvedor.lushu.android.features.profile.ReservationsViewModel

// Navigation destination content for the orders, reservations and reservation commerce
// screens. View model keys include the session identity so each session gets its own instance.
@Composable
private fun AnimatedContentScope.LegacyWelfareOrdersDestination(
    paymentViewModel: WeChatPayViewModel,
    navController: NavHostController,
    authState: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // The key prefix differs from the plain orders destination, so the two screens never share an
    // OrdersViewModel.
    val ordersModel =
            viewModel<OrdersViewModel>(key = "legacy-welfare-orders-${authState.value.sessionIdentity}")
    // Remembered per controller so the callback stays the same object across recompositions.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    OrdersScreen(
        viewModel = ordersModel,
        paymentViewModel = paymentViewModel,
        onBack = onBack,
        paymentMethod = "04",
    )
}

@Composable
private fun AnimatedContentScope.OrdersDestination(
    paymentViewModel: WeChatPayViewModel,
    navController: NavHostController,
    authState: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    val ordersModel =
            viewModel<OrdersViewModel>(key = "orders-${authState.value.sessionIdentity}")
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val onOpenRouteDetail: (Int) -> Unit =
            remember(navController) { { routeId: Int -> navController.navigate("route/$routeId") } }
    val onOpenBenefitOrders: () -> Unit = remember(navController) { { navController.navigate("benefitOrders") } }
    OrdersScreen(
        viewModel = ordersModel,
        paymentViewModel = paymentViewModel,
        onBack = onBack,
        onOpenRoute = onOpenRouteDetail,
        onOpenBenefitOrders = onOpenBenefitOrders,
    )
}

@Composable
private fun AnimatedContentScope.ReservationsDestination(
    navController: NavHostController,
    authState: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    val model =
            viewModel<ReservationsViewModel>(key = "reservations-${authState.value.sessionIdentity}")
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val onOpenActivity: (Long) -> Unit = remember(navController) {
        { id: Long ->
            navController.navigate("activityDetail/$id")
        }
    }
    val onOpenBenefit: (Long) -> Unit = remember(navController) {
        { id: Long ->
            navController.navigate("benefitDetail/$id")
        }
    }
    val onOpenReservation: (ReservationItem) -> Unit = remember(navController) {
        { item: ReservationItem ->
            navController.navigate("reservation/${item.kind.wireValue}/${Uri.encode(item.applyId)}") {
                launchSingleTop = true
            }
        }
    }
    ReservationsScreen(
        viewModel = model,
        onBack = onBack,
        onOpenActivity = onOpenActivity,
        onOpenBenefit = onOpenBenefit,
        onOpenReservation = onOpenReservation,
    )
}

@Composable
private fun AnimatedContentScope.ReservationCommerceDestination(
    paymentViewModel: WeChatPayViewModel,
    navController: NavHostController,
    authState: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // An unknown kind or a missing applyId renders nothing rather than failing.
    val kind = ReservationKind.fromWireValue(entry.arguments?.getString("kind")) ?: return
    val applyId = entry.arguments?.getString("applyId") ?: return
    // Keyed by kind, applyId and session, so each reservation gets its own model per session and a
    // new session never reuses the previous one's state.
    val ownerKey = "reservation-${kind.wireValue}-$applyId-${authState.value.sessionIdentity}"
    val model = viewModel<ReservationCommerceViewModel>(key = ownerKey)
    // A missing checkout argument counts as false.
    val openCheckout = entry.arguments?.getBoolean("checkout") == true
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    // Keyed on kind as well, because the route prefix depends on it.
    val onOpenTarget: (ReservationItem) -> Unit = remember(navController, kind) {
        { item: ReservationItem ->
            val targetId = item.targetId
            // Items without a target id do nothing when tapped.
            if (targetId != null) {
                // Every kind other than Activity opens the benefit detail.
                val routePrefix = if (kind == ReservationKind.Activity) "activityDetail" else "benefitDetail"
                navController.navigate("$routePrefix/$targetId")
            }
        }
    }
    ReservationCommerceScreen(
        kind = kind,
        applyId = applyId,
        viewModel = model,
        paymentViewModel = paymentViewModel,
        onBack = onBack,
        onOpenTarget = onOpenTarget,
        openCheckoutOnLoad = openCheckout,
    )
}

// Opens the road condition report when signed in, otherwise the login screen.
private fun NavHostController.openRoadConditionReport(authState: State<AuthViewModel.UiState>) {
    // Single-top keeps repeated taps from stacking duplicate report or login screens.
    navigate(
            if (authState.value.isSignedIn) "roadConditionReport" else "login",
            ) { launchSingleTop = true }
}
