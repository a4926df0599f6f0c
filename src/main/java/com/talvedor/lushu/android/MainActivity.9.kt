package com.talvedor.lushu.android

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.features.gifting.AnnualGiftScreen
import com.talvedor.lushu.android.features.gifting.GiftConfirmationScreen
import com.talvedor.lushu.android.features.gifting.GiftRouteSelectionScreen
import com.talvedor.lushu.android.features.gifting.GiftViewModel
import com.talvedor.lushu.android.features.profile.MyRoutesScreen
import com.talvedor.lushu.android.features.profile.MyRoutesViewModel
import com.talvedor.lushu.android.features.tripplans.v4.Trip40NewScreen

@Composable
internal fun tripNewDestination(controller: NavHostController,state: State<AuthViewModel.UiState>,`$this$composable`: AnimatedContentScope,it: NavBackStackEntry
) {
    if (!state.value.isSignedIn) {
        // LaunchedEffect(Unit) redirects once instead of on every recomposition, and the screen
        // renders nothing meanwhile.
        LaunchedEffect(Unit) { ptlsAppScaffoldSignInRedirect(controller) }
        return
    }
    // 登录身份变化时重建页面。
    key(state.value.sessionIdentity) { Trip40NewScreen(onBack = { controller.popBackStack() },
        isActive = true,
        onFavoriteRoute = { route -> controller.navigate("route/$route") },
        onOpenMembership = { controller.navigate("membership") },
        onOpenGeneratedTrip = { openCreatedCloudTrip(controller, it) },
    ) }
}

@Composable
internal fun myRoutesDestination(controller: NavHostController,giftViewModel: GiftViewModel,state: State<AuthViewModel.UiState>,`$this$composable`: AnimatedContentScope,it: NavBackStackEntry
) {
    // 每次重新登录都使用新的页面 key 创建 ViewModel，避免旧账号缓存读到新登录态。
    val myRoutesSessionKey = "my-routes-${state.value.sessionIdentity}"
    // The session identity in the key gives each login its own ViewModel instance.
    val myRoutesViewModel: MyRoutesViewModel = viewModel(key = myRoutesSessionKey)
    // The claim state is cleared first, so the claim screen starts empty.
    MyRoutesScreen(viewModel = myRoutesViewModel,onBack = { controller.popBackStack() },onOpenRoute = { id -> controller.navigate("route/$id") },onOpenSearch = { controller.navigate("search") },onOpenAnnualGift = { controller.navigate("annualGift") },onOpenClaimGift = {
            giftViewModel.clearClaim()
            controller.navigate("giftClaim")
        },
        onOpenMembership = { controller.navigate("membership") { launchSingleTop = true } },
    )
}

@Composable
internal fun annualGiftDestination(controller: NavHostController,giftViewModel: GiftViewModel,activeGiftIdentity: State<Long?>,state: State<AuthViewModel.UiState>,`$this$composable`: AnimatedContentScope,it: NavBackStackEntry
) {
    // Nothing renders until a gift identity is set, and nothing renders when it differs from the
    // signed-in session, so an earlier account's gift state is never shown.
    val activeIdentity = activeGiftIdentity.value ?: return
    val currentIdentity = state.value.sessionIdentity
    if (activeIdentity != currentIdentity) return
    AnnualGiftScreen(contribution = giftViewModel,onBack = { controller.popBackStack() },onOpenGiftRoutes = {
            giftViewModel.clearSelectedRoute()
            controller.navigate("giftRoutes")
        },
        onOpenGiftHistory = { controller.navigate("giftHistory") },
    )
}

@Composable
internal fun giftRouteSelectionDestination(controller: NavHostController,giftViewModel: GiftViewModel,activeGiftIdentity: State<Long?>,state: State<AuthViewModel.UiState>,`$this$composable`: AnimatedContentScope,it: NavBackStackEntry
) {
    val activeIdentity = activeGiftIdentity.value ?: return
    val currentIdentity = state.value.sessionIdentity
    if (activeIdentity != currentIdentity) return
    GiftRouteSelectionScreen(viewModel = giftViewModel,onBack = { controller.popBackStack() },onContinue = { controller.navigate("giftConfirm") },
    )
}

@Composable
internal fun giftConfirmationDestination(controller: NavHostController,giftViewModel: GiftViewModel,activeGiftIdentity: State<Long?>,state: State<AuthViewModel.UiState>,`$this$composable`: AnimatedContentScope,it: NavBackStackEntry
) {
    val activeIdentity = activeGiftIdentity.value ?: return
    val currentIdentity = state.value.sessionIdentity
    if (activeIdentity != currentIdentity) return
    // The create result is cleared before leaving, so a later visit does not reopen the same gift.
    GiftConfirmationScreen(viewModel = giftViewModel,onBack = { controller.popBackStack() },onOpenShare = { controller.navigate("giftShare") },onOpenCreatedGift = { giftId ->
            giftViewModel.clearCreateResult()
            controller.navigate("giftRecord/${Uri.encode(giftId)}") {
                // Popping back to "annualGift" but keeping it drops the route-selection and
                // confirmation entries, so Back from the gift record returns to the annual gift
                // screen instead of the finished confirmation.
                popUpTo("annualGift") { inclusive = false }
            }
        },
    )
}
