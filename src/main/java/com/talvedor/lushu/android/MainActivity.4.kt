package com.talvedor.lushu.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.features.routedetail.assets.RouteAssetsViewModel
import com.talvedor.lushu.android.features.routedetail.assets.RouteHighResolutionMapScreen
import com.talvedor.lushu.android.features.routedetail.assets.RouteMapAnnotationViewModel
import com.talvedor.lushu.android.features.routedetail.assets.RouteTextGuideScreen
import com.talvedor.lushu.android.features.routedetail.assets.TextGuideViewModel

// Destination content for the high-resolution route map. An entry captured under an
// older session is not rendered; it launches recovery for the current session instead.
@Composable
private fun AnimatedContentScope.routeHighResolutionMapEntry(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry
) {
    // Bundle.getInt gives 0 for a missing key, so this return only covers an entry with no
    // arguments at all.
    val routeId = entry.arguments?.getInt("guideId") ?: return
    if (!routeSessionIsCurrent(
            capturedIdentity = entry.arguments?.getLong("sessionIdentity"),
            currentIdentity = state.value.sessionIdentity
        )
    ) {
        // Keyed on route and current session, recovery runs once per pair and runs again only if
        // the session changes.
        LaunchedEffect(routeId, state.value.sessionIdentity) {
            controller.routeSessionRecovery(routeId)
        }
        // Nothing is rendered for a stale entry while recovery navigates away.
        return
    }
    val route = entry.toAssetRouteInfo() ?: return
    val sessionIdentity = state.value.sessionIdentity
    // Keying on route and session gives a new session a fresh view model instead of the one held
    // from the old session for this entry.
    val mapViewModel: RouteAssetsViewModel = viewModel(key = "route-assets-map-$routeId-$sessionIdentity")
    val mapAnnotationViewModel: RouteMapAnnotationViewModel =
        viewModel(key = "route-map-annotations-$routeId-$sessionIdentity")
    // The trailing Unit discards popBackStack's Boolean so the lambda fits a () -> Unit callback;
    // remember keeps it the same instance across recompositions.
    val backToRouteDetail = remember(controller) { { controller.popBackStack(); Unit } }
    val requestRecommendationLogin = remember(controller) { { controller.navigateToLogin(); Unit } }
    val navigateMembership = remember(controller) { { controller.navigate("membership"); Unit } }
    RouteHighResolutionMapScreen(
        routeId = routeId,
        route = route,
        viewModel = mapViewModel,
        mapAnnotationViewModel = mapAnnotationViewModel,
        onBack = backToRouteDetail,
        onRequestRecommendationLogin = requestRecommendationLogin,
        onOpenMembership = navigateMembership,
        title = entry.arguments?.getString("title").orEmpty()
    )
}

// Destination content for the route text guide, with the same session check as the map.
@Composable
private fun AnimatedContentScope.routeTextGuideEntry(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry
) {
    val routeId = entry.arguments?.getInt("guideId") ?: return
    if (!routeSessionIsCurrent(
            capturedIdentity = entry.arguments?.getLong("sessionIdentity"),
            currentIdentity = state.value.sessionIdentity
        )
    ) {
        LaunchedEffect(routeId, state.value.sessionIdentity) {
            controller.routeSessionRecovery(routeId)
        }
        return
    }
    val route = entry.toAssetRouteInfo() ?: return
    val sessionIdentity = state.value.sessionIdentity
    // These keys differ from the map's, so the map and the guide never share a view model
    // instance.
    val assetViewModel: RouteAssetsViewModel = viewModel(key = "route-assets-guide-$routeId-$sessionIdentity")
    val guideViewModel: TextGuideViewModel = viewModel(key = "text-guide-$routeId-$sessionIdentity")
    val backToRouteDetail = remember(controller) { { controller.popBackStack(); Unit } }
    val requestRecommendationLogin = remember(controller) { { controller.navigateToLogin(); Unit } }
    val navigateMembership = remember(controller) { { controller.navigate("membership"); Unit } }
    RouteTextGuideScreen(
        routeId = routeId,
        route = route,
        viewModel = assetViewModel,
        guideViewModel = guideViewModel,
        onBack = backToRouteDetail,
        onRequestRecommendationLogin = requestRecommendationLogin,
        onOpenMembership = navigateMembership
    )
}
