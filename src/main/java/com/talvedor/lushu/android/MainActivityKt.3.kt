package com.talvedor.lushu.android

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.routedetail.journey.JourneyDayDetailScreen
import com.talvedor.lushu.android.features.routedetail.journey.JourneyDayDetailViewModel
import com.talvedor.lushu.android.features.routedetail.journey.JourneyDayPresentation
import com.talvedor.lushu.android.features.routedetail.maps.RouteOverviewMapScreen
import com.talvedor.lushu.android.features.routedetail.maps.RouteOverviewMapViewModel

// Route overview map and journey day destinations of the app's navigation graph. Members
// used here that are declared elsewhere in MainActivity.kt:
//   private fun optionalCount(entry: NavBackStackEntry, key: String): Int?
//   fun webRoute(url: String): String
//   fun routeSessionIsCurrent(capturedIdentity: Long?, currentIdentity: Long): Boolean
//   fun navigateToLogin(navController: NavController)
//   fun parseDayIndices(value: String?): List<Int>
//   fun currentAuthUiState(state: State<AuthViewModel.UiState>): AuthViewModel.UiState
//   private fun authUiStateOf(state: State<AuthViewModel.UiState>): AuthViewModel.UiState
//   private fun openJourneyDayAction(mainJourneyId: String?, dateId: String?, dayTitle: String,
//           mileageText: String, drivingDurationText: String, controller: NavHostController,
//           guideId: Int, journeyId: String, dayIndex: Int, journeyType: Int, isSignedIn: Boolean,
//           hasRouteAccess: Boolean, firstDayFullPreview: Boolean, nativeRouteId: Int,
//           totalCount: Int, dayUnlocked: Boolean, lockedDays: List<Int>, playUnit: Boolean,
//           sessionIdentity: Long?)

@Composable
private fun AnimatedContentScope.routeOverviewMapDestination(
    controller: NavHostController,
    authViewModel: AuthViewModel,
    authUiState: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // With no arguments bundle nothing is composed, and no redirect happens either.
    val arguments = entry.arguments ?: return
    val guideId = arguments.getInt("guideId")
    val currentAuthState = currentAuthUiState(authUiState)
    val sessionIdentity = arguments.getLong("sessionIdentity")
    // A destination built for an earlier sign-in session is never shown. The redirect runs as an
    // effect keyed on the guide and the current session identity, so it fires once per change and
    // not on every recomposition. The early return keeps the stale screen from composing.
    if (!routeSessionIsCurrent(sessionIdentity, currentAuthState.sessionIdentity)) {
        LaunchedEffect(guideId, currentAuthState.sessionIdentity) {
            guideRedirect(controller, guideId)
        }
        return
    }
    // "_" is the placeholder for an absent id in the route, so it becomes null here.
    val mainJourneyId = arguments.getString("mainJourneyId")?.takeIf { it != "_" }
    val hasFullAccess = arguments.getBoolean("hasFullAccess")
    val title = arguments.getString("title").orEmpty()
    val playUnit = arguments.getBoolean("playUnit")

    // The key includes the access flag, so a full-access visit and a limited one for the same
    // guide never share a model instance.
    val model: RouteOverviewMapViewModel = viewModel(
        key = "mapGame-$guideId-$hasFullAccess",
    )
    val authState = authViewModel.uiState.collectAsState()
    val openPoi = remember(controller, guideId) {
        { destination: String ->
            controller.navigate(
                "poiDetail/${Uri.encode(destination)}?guideId=$guideId",
            )
        }
    }
    // Keyed on the State object rather than its value. The lambda therefore stays stable, and
    // sign-in is read only when the overview completes.
    val goAfterOverview = remember(controller, authState) {
        {
            navigateAfterRouteOverview(controller, authState)
        }
    }

    RouteOverviewMapScreen(
        guideId = guideId,
        mainJourneyId = mainJourneyId,
        hasFullAccess = hasFullAccess,
        model = model,
        onBack = remember(controller) { { controller.popBackStack() } },
        onOpenPoi = openPoi,
        title = title,
        playUnit = playUnit,
        onComplete = goAfterOverview,
    )
}

/**
 * Signed-in users go on to the road condition report, and everyone else goes to login.
 * launchSingleTop keeps a repeated completion from stacking a second copy of the same destination.
 */
private fun navigateAfterRouteOverview(
    controller: NavHostController,
    authUiState: State<AuthViewModel.UiState>,
) {
    controller.navigate(
        if (authUiStateOf(authUiState).isSignedIn) "roadConditionReport" else "login",
    ) {
        launchSingleTop = true
    }
}

@Composable
private fun AnimatedContentScope.journeyDayDestination(
    controller: NavHostController,
    authUiState: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    val arguments = entry.arguments ?: return
    val guideId = arguments.getInt("guideId")
    val sessionIdentity = arguments.getLong("sessionIdentity")
    val currentAuthState = currentAuthUiState(authUiState)
    // Same stale-session guard as the overview map. The redirect goes to the journey rather than
    // the guide.
    if (!routeSessionIsCurrent(sessionIdentity, currentAuthState.sessionIdentity)) {
        LaunchedEffect(guideId, currentAuthState.sessionIdentity) {
            journeyRedirect(controller, guideId)
        }
        return
    }
    val mainJourneyId = arguments.getString("mainJourneyId")?.takeIf { it != "_" }
    // Without a journey id there is nothing to load, so nothing is composed.
    val journeyId = arguments.getString("journeyId") ?: return
    val dateId = arguments.getString("dateId")?.takeIf { it != "_" }
    val dayIndex = arguments.getInt("dayIndex")
    val journeyType = arguments.getInt("journeyType")
    val isSignedIn = arguments.getBoolean("isSignedIn")
    val canAccess = arguments.getBoolean("hasRouteAccess")
    val explicitFreeRoute = arguments.getBoolean("isFreeRoute")
    val firstDayFullPreview = arguments.getBoolean("firstDayFullPreview")
    val explicitDayUnlocked = arguments.getBoolean("dayUnlocked")
    // These locked days are passed only to openJourneyDayAction. The detail screen gets the
    // explicit unlock flag instead.
    val fallbackLockedDays = parseDayIndices(arguments.getString("lockedDays"))
    val playUnit = arguments.getBoolean("playUnit")
    val nativeRouteId = arguments.getInt("nativeRouteId")
    val totalCount = arguments.getInt("totalCount")
    // The "_" placeholder becomes an empty string, so the presentation never shows the literal
    // placeholder.
    val dayTitle = arguments.getString("dayTitle")?.takeIf { it != "_" }.orEmpty()
    val mileageText = arguments.getString("mileageText")?.takeIf { it != "_" }.orEmpty()
    val drivingDurationText = arguments.getString("drivingDurationText")?.takeIf { it != "_" }.orEmpty()
    // These counts stay nullable, so an absent count is passed on as-is instead of being turned
    // into zero.
    val freePoiCount = optionalCount(entry, "freePoiCount")
    val paidPoiCount = optionalCount(entry, "paidPoiCount")
    val boardCount = optionalCount(entry, "boardCount")
    val isMembershipUnlocked = arguments.getBoolean("isMembershipUnlocked")

    // The key carries the session identity and the access flags. A new session, or a change in
    // sign-in or access, gets a fresh model instead of one holding data loaded under the old
    // state.
    val model: JourneyDayDetailViewModel = viewModel(
        key = "day-$guideId-$journeyType-$journeyId-$isSignedIn-$canAccess-$firstDayFullPreview-$sessionIdentity",
    )
    val presentation = JourneyDayPresentation(
        dayIndex = dayIndex,
        journeyType = journeyType,
        totalCount = totalCount,
        dayTitle = dayTitle,
        mileageText = mileageText,
        drivingDurationText = drivingDurationText,
        freePoiCount = freePoiCount,
        paidPoiCount = paidPoiCount,
        boardCount = boardCount,
        wordCount = optionalCount(entry, "wordCount"),
        playUnit = playUnit,
    )

    JourneyDayDetailScreen(
        guideId = guideId,
        journeyId = journeyId,
        dateId = dateId,
        presentation = presentation,
        isSignedIn = isSignedIn,
        sessionIdentity = sessionIdentity,
        hasRouteAccess = canAccess,
        explicitDayUnlocked = explicitDayUnlocked,
        firstDayFullPreview = firstDayFullPreview,
        isMembershipUnlocked = isMembershipUnlocked,
        model = model,
        onBack = remember(controller) { { controller.popBackStack() } },
        onOpenJourney = remember(controller, mainJourneyId, dateId, dayTitle, mileageText, drivingDurationText, journeyType, dayIndex, isSignedIn, canAccess, firstDayFullPreview, explicitDayUnlocked, fallbackLockedDays, nativeRouteId, totalCount, guideId, journeyId, playUnit, sessionIdentity) {
            {
                openJourneyDayAction(
                    mainJourneyId = mainJourneyId,
                    dateId = dateId,
                    dayTitle = dayTitle,
                    mileageText = mileageText,
                    drivingDurationText = drivingDurationText,
                    controller = controller,
                    guideId = guideId,
                    journeyId = journeyId,
                    dayIndex = dayIndex,
                    journeyType = journeyType,
                    isSignedIn = isSignedIn,
                    hasRouteAccess = canAccess,
                    firstDayFullPreview = firstDayFullPreview,
                    nativeRouteId = nativeRouteId,
                    totalCount = totalCount,
                    dayUnlocked = explicitDayUnlocked,
                    lockedDays = fallbackLockedDays,
                    playUnit = playUnit,
                    sessionIdentity = sessionIdentity,
                )
            }
        },
        onLogin = remember(controller) { { navigateToLogin(controller) } },
        onMembership = remember(controller) { { controller.navigate("membership") } },
        onWebLink = remember(controller) { { url: String -> controller.navigate(webRoute(url)) } },
        isFreeRoute = explicitFreeRoute,
    )
}
