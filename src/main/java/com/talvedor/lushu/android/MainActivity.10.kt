package com.talvedor.lushu.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.gifting.GiftClaimResultScreen
import com.talvedor.lushu.android.features.gifting.GiftClaimScreen
import com.talvedor.lushu.android.features.gifting.GiftHistoryScreen
import com.talvedor.lushu.android.features.gifting.GiftRecordDetailScreen
import com.talvedor.lushu.android.features.gifting.GiftSharePayload
import com.talvedor.lushu.android.features.gifting.GiftShareScreen
import com.talvedor.lushu.android.features.gifting.GiftViewModel

// Gifting and claim routes of the navigation graph. Each route shows its screen only while the
// active session id matches the session identity of the current auth state.

// ── Gift share ────────────────────────────────────────────────────────────────────────────────────
@Composable
private fun giftShareRoute(
    viewModel: GiftViewModel,
    controller: NavHostController,
    context: Context,
    activeSessionId: State<Long?>,
    auth: State<AuthViewModel.UiState>,
) {
    // Nothing is drawn unless the active session id equals the current session identity, so a null
    // active id with a non-null identity also renders nothing.
    if (activeSessionId.value != auth.value.sessionIdentity) return
    // Keyed on viewModel and controller so the lambda stays the same across recompositions and is
    // rebuilt only when either changes.
    val onDone = remember(viewModel, controller) {
        {
            viewModel.clearCreateResult()
            // Non-inclusive, so annualGift stays on the stack as the top destination.
            controller.popBackStack("annualGift", inclusive = false)
            // popBackStack returns Boolean; the trailing Unit keeps this lambda typed () -> Unit.
            Unit
        }
    }
    val onShare: (GiftSharePayload) -> Unit = remember(context) {
        { payload -> shareGift(context, payload) }
    }
    val onCopyToken: (String) -> Boolean = remember(context) {
        { claimToken -> copyGiftClaimToken(context, claimToken) }
    }
    val onOpenRecord = remember(viewModel, controller) {
        { giftId: String ->
            viewModel.clearCreateResult()
            // Encoding keeps the id one path segment; "a/b" is sent as "a%2Fb".
            controller.navigate("giftRecord/${Uri.encode(giftId)}") {
                // Popping to annualGift drops the share screen, so back from the record returns to
                // annualGift.
                popUpTo("annualGift") { inclusive = false }
            }
            Unit
        }
    }
    GiftShareScreen(viewModel, onDone, onShare, onCopyToken, onOpenRecord)
}

// ── Gift history ──────────────────────────────────────────────────────────────────────────────────
@Composable
private fun giftHistoryRoute(
    viewModel: GiftViewModel,
    controller: NavHostController,
    activeSessionId: State<Long?>,
    auth: State<AuthViewModel.UiState>,
) {
    if (activeSessionId.value != auth.value.sessionIdentity) return
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onOpenRecord = remember(controller) {
        { giftId: String ->
            controller.navigate("giftRecord/${Uri.encode(giftId)}")
            Unit
        }
    }
    GiftHistoryScreen(viewModel, onBack, onOpenRecord)
}

// ── Gift record detail ────────────────────────────────────────────────────────────────────────────
@Composable
private fun giftRecordDetailRoute(
    viewModel: GiftViewModel,
    controller: NavHostController,
    activeSessionId: State<Long?>,
    auth: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    if (activeSessionId.value != auth.value.sessionIdentity) return
    // Without a giftId argument the route renders nothing.
    val giftId = entry.arguments?.getString("giftId") ?: return
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    GiftRecordDetailScreen(viewModel, giftId, onBack)
}

// ── Gift claim ────────────────────────────────────────────────────────────────────────────────────
@Composable
private fun giftClaimRoute(
    authViewModel: AuthViewModel,
    viewModel: GiftViewModel,
    controller: NavHostController,
    activeSessionId: State<Long?>,
    auth: State<AuthViewModel.UiState>,
) {
    if (activeSessionId.value != auth.value.sessionIdentity) return
    // Collected here so sign-in and phone changes recompose the claim screen.
    val authUi = authViewModel.uiState.collectAsState()
    val isSignedIn = authUi.value.isSignedIn
    val maskedPhone = authUi.value.phone.let(::maskedAccount)
    val onDismiss = remember(viewModel, controller) {
        {
            viewModel.clearClaim()
            controller.popBackStack()
            Unit
        }
    }
    val onLogin = remember(controller) { { controller.navigateToLogin(); Unit } }
    // The claim is not cleared here; the result screen gets the same viewModel.
    val onResult = remember(controller) { { controller.navigate("giftClaimResult") } }
    val onMyRoutes = remember(viewModel, controller) {
        {
            viewModel.clearClaim()
            // Inclusive pop removes giftClaim and everything above it, so back from myRoutes skips
            // the claim flow.
            controller.navigate("myRoutes") { popUpTo("giftClaim") { inclusive = true } }
            Unit
        }
    }
    GiftClaimScreen(viewModel, isSignedIn, maskedPhone, onDismiss, onLogin, onResult, onMyRoutes)
}

@Composable
private fun giftClaimResultRoute(
    viewModel: GiftViewModel,
    controller: NavHostController,
    activeSessionId: State<Long?>,
    auth: State<AuthViewModel.UiState>,
) {
    if (activeSessionId.value != auth.value.sessionIdentity) return
    val onOpenRoute = remember(viewModel, controller) {
        { routeId: Int ->
            viewModel.clearClaim()
            controller.navigate("route/$routeId") {
                popUpTo("giftClaim") { inclusive = true }
            }
            Unit
        }
    }
    val onOpenTripPlan = remember(viewModel, controller) {
        { routeId: Int, title: String ->
            viewModel.clearClaim()
            // Only the title is encoded; routeId is an Int and needs none.
            controller.navigate("tripPlanCreate/$routeId/${Uri.encode(title)}") {
                popUpTo("giftClaim") { inclusive = true }
            }
            Unit
        }
    }
    val onBack = remember(viewModel, controller) {
        { viewModel.clearClaim(); controller.popBackStack(); Unit }
    }
    GiftClaimResultScreen(viewModel, onOpenRoute, onOpenTripPlan, onBack)
}
