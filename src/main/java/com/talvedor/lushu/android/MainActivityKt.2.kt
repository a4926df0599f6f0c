package com.talvedor.lushu.android

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.features.offline.OfflineDownloadScreen
import com.talvedor.lushu.android.features.offline.OfflineDownloadViewModel
import com.talvedor.lushu.android.features.offline.offlineDownloadDestination
import com.talvedor.lushu.android.features.routedetail.RouteAlongTheWayEntry
import com.talvedor.lushu.android.features.routedetail.RouteDetailData
import com.talvedor.lushu.android.features.routedetail.routeAlongTheWayEntry
import com.talvedor.lushu.android.features.routedetail.routeUsesPlayUnit
import com.talvedor.lushu.android.features.routedetail.assets.PhotoWallViewModel
import com.talvedor.lushu.android.features.routedetail.assets.RoutePhotoWallScreen
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

private fun androidx.navigation.NavHostController.handleRouteAlongTheWayTap(
    authViewModelState: State<AuthViewModel.UiState>,
    routeDetail: RouteDetailData,
    onPlayDay: (Int, RouteDetailData) -> Unit
) {
    when (val entry = routeAlongTheWayEntry(routeDetail)) {
        RouteAlongTheWayEntry.Overview -> {
            // "_" stands in for a missing journey id so the path segment is never empty; encoding
            // keeps ids with slashes from splitting the path.
            val mainJourneyId = routeDetail.mainJourneyId?.let { Uri.encode(it) } ?: "_"
            navigate(
                "mapGame/${routeDetail.id}/$mainJourneyId/true?title=${Uri.encode(routeDetail.title)}&playUnit=${
                    routeUsesPlayUnit(routeDetail)
                }&sessionIdentity=${authViewModelState.value.sessionIdentity}"
            )
        }

        is RouteAlongTheWayEntry.Preview -> {
            onPlayDay(entry.day, routeDetail)
        }

        RouteAlongTheWayEntry.Login -> {
            navigateToLogin()
        }

        RouteAlongTheWayEntry.Unlock -> {
            // launchSingleTop avoids stacking a second membership screen on repeated taps.
            navigate("membership") { launchSingleTop = true }
        }
    }
}

private fun androidx.navigation.NavHostController.handleOfflineDownloadTap(
    authViewModelState: State<AuthViewModel.UiState>,
    route: RouteDetailData,
) {
    val destination = offlineDownloadDestination(
        routeId = route.routeId,
        guideId = route.id,
        hasVerifiedNativeRouteId = route.hasVerifiedNativeRouteId,
        routeName = route.title,
        sessionIdentity = authViewModelState.value.sessionIdentity,
    )
    // With no resolvable destination the user gets an error message and stays on the current
    // screen.
    if (destination == null) {
        OperationFeedbackCenter.show(
            "暂时没能确认这条线路，请刷新后重试",
            OperationFeedbackType.Error
        )
    } else {
        navigate(destination)
    }
}

@Composable
private fun OfflineDownloadRoute(
    navController: NavHostController,
    authViewModelState: androidx.compose.runtime.State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    val args = entry.arguments ?: return
    val routeId = args.getInt("routeId")
    val guideId = args.getInt("guideId")
    // getInt yields 0 for an absent argument, so non-positive ids are treated as missing and
    // nothing is shown.
    if (routeId <= 0 || guideId <= 0) return
    // The destination is only shown for the login session it was opened in.
    if (!routeSessionIsCurrent(
            capturedIdentity = entry.arguments?.getLong("sessionIdentity"),
            currentIdentity = authViewModelState.value.sessionIdentity,
        )
    ) {
        // Keyed on guide and session so the mismatch handling runs once per change, outside
        // composition, rather than on every recomposition.
        LaunchedEffect(guideId, authViewModelState.value.sessionIdentity) {
            navController.handleRouteSessionMismatch(guideId)
        }
        return
    }
    // "_" is the placeholder for no title and becomes an empty string.
    val title = args.getString("title")?.takeUnless { it == "_" }.orEmpty()
    val accessSession = authViewModelState.value.sessionIdentity
    // The key includes the session identity, so a new login gets a fresh view model instead of
    // reusing the previous session's state for the same route.
    val routeKey = "offline-download-$routeId-$accessSession"
    val viewModel: OfflineDownloadViewModel = androidx.lifecycle.viewmodel.compose.viewModel(key = routeKey)
    // Loading reruns only when the route or guide changes, not on recomposition.
    LaunchedEffect(routeId, guideId) {
        viewModel.loadForNativeRouteId(routeId, guideId, title)
    }
    val uiState = viewModel.state.collectAsState().value
    // Callbacks are remembered so the screen receives the same lambda instances across
    // recompositions.
    OfflineDownloadScreen(
        uiState = uiState,
        onSelectItem = remember(viewModel) { viewModel::selectItem },
        onPrimaryAction = remember(viewModel) { viewModel::onPrimaryAction },
        onOpenMembership = remember(navController) { { navController.navigate("membership") } },
        onOpenLogin = remember(navController) { { navController.navigateToLogin() } },
        onRetry = remember(viewModel) { viewModel::retry },
        onBack = remember(navController) { { navController.popBackStack() } },
        onOpenOfflineManagement = remember(navController) {
            { navController.navigate("offlineManagement") }
        },
    )
}

@Composable
private fun PhotoWallRoute(
    navController: NavHostController,
    authViewModelState: androidx.compose.runtime.State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    val guideId = entry.arguments?.getInt("guideId") ?: return
    // The destination is only shown for the login session it was opened in.
    if (!routeSessionIsCurrent(
            capturedIdentity = entry.arguments?.getLong("sessionIdentity"),
            currentIdentity = authViewModelState.value.sessionIdentity,
        )
    ) {
        LaunchedEffect(guideId, authViewModelState.value.sessionIdentity) {
            navController.handleRouteSessionMismatch(guideId)
        }
        return
    }
    val accessSession = authViewModelState.value.sessionIdentity
    // The session identity in the key keeps photo state from one login from being reused after
    // another.
    val routeKey = "photos-$guideId-$accessSession"
    val viewModel: PhotoWallViewModel = androidx.lifecycle.viewmodel.compose.viewModel(key = routeKey)
    RoutePhotoWallScreen(
        guideId = guideId,
        viewModel = viewModel,
        onBack = remember(navController) { { navController.popBackStack() } },
    )
}
