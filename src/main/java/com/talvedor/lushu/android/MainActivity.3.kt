package com.talvedor.lushu.android

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.gifting.GiftViewModel
import com.talvedor.lushu.android.features.home.HomeViewModel
import com.talvedor.lushu.android.features.offline.OfflineDownloadedRouteEntry

// Composable destination body that builds the main tabs, or a blank box while not ready.
private fun NavGraphBuilder.ptlsAppScaffoldNavContent(
    authViewModel: AuthViewModel,
    homeViewModel: HomeViewModel,
    navController: NavHostController,
    giftViewModel: GiftViewModel,
    authState: State<AuthViewModel.UiState>,
    tabIndexState: MutableIntState,
    readyState: MutableState<Boolean>,
    expiredGuideState: MutableState<OfflineDownloadedRouteEntry.ExpiredWithoutGuide?>
) {
    composable("main") {
        // Reading readyState.value here makes this destination recompose when readiness flips.
        val ready = readyState.value
        // Until ready, a full-size empty Box is drawn instead of MainTabs, so none of the tab
        // callbacks can fire.
        if (ready) {
            // Inside this call: onTabIndexConsumed writes -1 back into the shared tab state, so a
            // requested tab is handed over once and the same index can be requested again later.
            // onRouteClickWithGuide only stores the expired entry in expiredGuideState and does
            // not navigate. Only the road-condition id is passed through Uri.encode, so a slash or
            // query character in it cannot break the route path. Other ids go in raw. The profile
            // edit route reads authState.value at click time, so it uses the session identity
            // current then. Gift claim state is cleared before giftClaim is opened. Destinations
            // using launchSingleTop are not stacked twice on repeated taps, while the others push
            // a new entry each time.
            MainTabs(
                authViewModel = authViewModel,
                homeViewModel = homeViewModel,
                onRouteClick = { id ->
                    navController.navigate("route/$id")
                },
                onRouteClickWithGuide = { expiredGuide ->
                    expiredGuideState.value = expiredGuide
                },
                onExploreSearch = {
                    navController.navigate("search") { launchSingleTop = true }
                },
                onExploreSearchSeason = { seasonId ->
                    navController.navigate("search?season=$seasonId")
                },
                onExploreMapOverview = {
                    navController.navigate("overviewMap") { launchSingleTop = true }
                },
                onOpenLogin = {
                    navController.navigateToLogin()
                },
                onOpenMembership = {
                    navController.navigate("membership") { launchSingleTop = true }
                },
                onOpenTripPlans = {
                    navController.navigate("tripPlans") { launchSingleTop = true }
                },
                onOpenMyRoutes = {
                    navController.navigate("myRoutes") { launchSingleTop = true }
                },
                onOpenOrders = {
                    navController.navigate("orders") { launchSingleTop = true }
                },
                onOpenReservations = {
                    navController.navigate("reservations") { launchSingleTop = true }
                },
                onGiftClaimHint = {
                    giftViewModel.clearClaim()
                    navController.navigate("giftClaim")
                },
                onGiftRedeemEntry = {
                    navController.navigate("annualGift") { launchSingleTop = true }
                },
                onPersonalRoadConditions = {
                    navController.navigate("roadConditions") { launchSingleTop = true }
                },
                onOpenRoadCondition = { rid ->
                    navController.navigate("roadCondition/${Uri.encode(rid)}")
                },
                onOpenRoadConditionReport = {
                    navController.navigate("roadConditionReport")
                },
                onOpenMyRoadReports = {
                    navController.navigate("myRoadReports")
                },
                onOpenProfileEdit = {
                    navController.navigate("profileEdit/${authState.value.sessionIdentity}")
                },
                onOpenHelp = { navController.navigate("help") },
                onOpenSettings = { navController.navigate("settings") },
                onOpenAccountDeletion = { navController.navigate("accountDelete") },
                onSignOut = { authViewModel.signOut() },
                onOpenWebPayload = { payload ->
                    navController.navigate(webRoute(payload))
                },
                onOpenActivityDetail = { id ->
                    navController.navigate("activityDetail/$id")
                },
                onOpenBenefitDetail = { id ->
                    navController.navigate("benefitDetail/$id")
                },
                onOpenBenefitRedemption = { redId ->
                    navController.navigate("benefitV2/$redId")
                },
                onOpenBenefitClaimHistory = {
                    navController.navigate("benefitClaims")
                },
                onOpenLegacyBenefits = {
                    navController.navigate("legacyBenefits")
                },
                onOpenBenefitDisplay = { redId ->
                    navController.navigate("benefitDisplay/$redId")
                },
                tabIndex = tabIndexState.intValue,
                onTabIndexConsumed = { tabIndexState.intValue = -1 }
            )
        } else {
            // 未就绪时显示空白占位
            Box(Modifier.fillMaxSize())
        }
    }

}
