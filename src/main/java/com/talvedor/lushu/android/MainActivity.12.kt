package com.talvedor.lushu.android

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.offline.OfflineAssetKind
import com.talvedor.lushu.android.features.profile.ProfileEditScreen
import com.talvedor.lushu.android.features.profile.ProfileEditViewModel
import com.talvedor.lushu.android.features.tripplans.TripPlanChecklistScreen
import com.talvedor.lushu.android.features.tripplans.TripPlanDetailViewModel
import com.talvedor.lushu.android.features.tripplans.v4.Trip40CloudEditorHost
import com.talvedor.lushu.android.features.tripplans.v4.Trip40NewScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun launchAuthSync(
    scope: CoroutineScope,
    context: Context,
    scopeSessionIdentity: MutableState<Long>,
    authGeneration: MutableState<Int>,
    authSyncRunning: MutableState<Boolean>,
    authSyncPending: MutableState<Boolean>,
) {
    scope.launch {
        syncAuthStates(context, scopeSessionIdentity, authGeneration, authSyncRunning, authSyncPending)
    }
}
private fun launchDownloadedRoute(
    scope: CoroutineScope,
    state: State<AuthViewModel.UiState>,
    context: Context,
    authViewModel: AuthViewModel,
    controller: NavHostController,
    downloadedActionGeneration: MutableState<Int>,
    generation: Int,
) {
    // Read before launching, so the coroutine carries the session current when the request was
    // made, not one read later after a sign-in change.
    val sessionIdentity = state.value.sessionIdentity
    scope.launch {
        openDownloadedRoute(
            context = context,
            routeId = generation,
            authViewModel = authViewModel,
            sessionIdentity = sessionIdentity,
            controller = controller,
            downloadedActionGeneration = downloadedActionGeneration,
        )
    }
}
private fun launchDownloadedAsset(
    scope: CoroutineScope,
    state: State<AuthViewModel.UiState>,
    context: Context,
    authViewModel: AuthViewModel,
    controller: NavHostController,
    downloadedActionGeneration: MutableState<Int>,
    generation: Int,
    kind: OfflineAssetKind,
) {
    // Captured outside the coroutine for the same reason as in launchDownloadedRoute.
    val sessionIdentity = state.value.sessionIdentity
    scope.launch {
        openDownloadedAsset(
            context = context,
            routeId = generation,
            kind = kind,
            authViewModel = authViewModel,
            sessionIdentity = sessionIdentity,
            controller = controller,
            downloadedActionGeneration = downloadedActionGeneration,
        )
    }
}

@Composable
private fun AnimatedContentScope.profileEditRoute(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    val auth = state.value
    val currentSession = auth.sessionIdentity
    // Bundle.getLong yields 0 when the key is absent, so null here only means the entry has no
    // arguments bundle at all.
    val routeSession = entry.arguments?.getLong("sessionIdentity")
    if (!auth.isSignedIn || !routeSessionIsCurrent(routeSession, currentSession)) {
        // Keyed on the current session so the guard runs again if the session changes while this
        // entry is still shown.
        LaunchedEffect(currentSession) {
            sessionIdentityGuard(controller)
        }
        return
    }
    val backStack = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // Putting the session in the key gives each session its own ViewModel in this store, so state
    // from an earlier session is not reused.
    val profileEditViewModel = viewModel<ProfileEditViewModel>(
        viewModelStoreOwner = backStack,
        key = "profile-edit-$currentSession",
        extras = if (backStack is HasDefaultViewModelProviderFactory) {
            backStack.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        },
    )
    ProfileEditScreen(
        viewModel = profileEditViewModel,
        onBack = { controller.popBackStack() },
    )
}

@Composable
private fun AnimatedContentScope.tripLegacyEditorRoute(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // Only a null arguments bundle returns here; a missing planId reads as 0.
    val planIdText = entry.arguments?.getLong("planId") ?: return
    val auth = state.value
    if (!auth.isSignedIn) {
        // With a Unit key the redirect runs once each time this branch enters composition.
        LaunchedEffect(Unit) {
            redirectignedOutTripEditorToCatalog(controller)
        }
        return
    }
    // Restarting this subtree per plan and session drops editor state held for another plan or
    // signed-in session.
    key(planIdText, auth.sessionIdentity) {
        Trip40CloudEditorHost(
            planId = planIdText.toString(),
            onBack = { controller.popBackStack() },
            onOpenTripPlan = { controller.navigate("tripPlanLegacy/$planIdText") },
            onOpenRoute = { id: String -> controller.navigate("route/$id") },
            onOpenMembership = { controller.navigate("membership") },
        )
    }
}

@Composable
private fun AnimatedContentScope.tripLegacyPlanRoute(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    val auth = state.value
    if (!auth.isSignedIn) {
        LaunchedEffect(Unit) {
            redirectignedOutTripPlanToCatalog(controller)
        }
        return
    }
    val planIdText = entry.arguments?.getLong("planId") ?: return
    val backStack = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    val tripPlanDetailViewModel = viewModel<TripPlanDetailViewModel>(
        viewModelStoreOwner = backStack,
        key = "trip-legacy-$planIdText-${auth.sessionIdentity}",
        extras = if (backStack is HasDefaultViewModelProviderFactory) {
            backStack.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        },
    )
    TripPlanChecklistScreen(
        planId = planIdText,
        viewModel = tripPlanDetailViewModel,
        onBack = { controller.popBackStack() },
    )
}

@Composable
private fun AnimatedContentScope.routeEditorRoute(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // Bundle.getInt yields 0 for a missing key, so this returns only when there are no arguments.
    val routeIdText = entry.arguments?.getInt("routeId") ?: return
    val auth = state.value
    if (!auth.isSignedIn) {
        LaunchedEffect(Unit) {
            redirectignedOutRouteEditorToCatalog(controller)
        }
        return
    }
    // Keyed like the trip editor so a different route or session starts from fresh state.
    key(routeIdText, auth.sessionIdentity) {
        Trip40NewScreen(
            onBack = { controller.popBackStack() },
            editingRouteId = routeIdText.toString(),
            onOpenRoute = { id: String -> controller.navigate("route/$id") },
            onOpenMembership = { controller.navigate("membership") },
            onOpenCreatedTrip = { cloudTripId: String ->
                ptlsAppScaffoldOpenCreatedCloudTrip(controller, cloudTripId)
            },
        )
    }
}
