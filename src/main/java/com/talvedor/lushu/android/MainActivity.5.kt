package com.talvedor.lushu.android

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.routedetail.maps.JourneyDayMapScreen
import com.talvedor.lushu.android.features.routedetail.maps.JourneyDayMapViewModel
import com.talvedor.lushu.android.features.routedetail.maps.JourneyDayMetricsViewModel
import com.talvedor.lushu.android.features.routedetail.poi.PoiCommentScreen
import com.talvedor.lushu.android.features.routedetail.poi.PoiCommentViewModel

/**
 * Returns null when there is no arguments bundle or the value is negative, so a negative default
 * reads as absent. A key missing from a present bundle reads as 0, not null.
 */
private fun optionalCount(entry: NavBackStackEntry, key: String): Int? {
    val argument = entry.arguments ?: return null
    return argument.getInt(key).takeIf { it >= 0 }
}

// Empty or missing route values are sent as "_" so every path segment stays present.
private fun navigateToScheduleMap(
    navController: NavHostController,
    guideId: Int,
    mainJourneyId: String?,
    journeyId: String,
    dateId: String?,
    journeyType: Int,
    dayIndex: Int,
    isUserLoggedIn: Boolean,
    hasAnyRouteDayAccess: Boolean,
    firstDayFullPreview: Boolean,
    nativeRouteId: Int,
    dayTitle: String,
    mileageText: String,
    drivingDurationText: String,
    totalCount: Int,
    isDayUnlocked: Boolean,
    lockedDayIndices: List<Int>,
    holdLongPressAction: Boolean,
    identity: Long?,
) {
    val mainJourneyArg = mainJourneyId?.let(Uri::encode) ?: "_"
    val dateArg = dateId?.let(Uri::encode) ?: "_"
    // Locked days travel as one comma-joined query value, so [2, 5] is sent as "2%2C5" and decoded
    // by parseDayIndices on arrival.
    navController.navigate(
        "scheduleMap/$guideId/$mainJourneyArg/${Uri.encode(journeyId)}/$dateArg/" +
            "$journeyType/$dayIndex/" +
            "$isUserLoggedIn/$hasAnyRouteDayAccess/$firstDayFullPreview?" +
            "nativeRouteId=$nativeRouteId&dayTitle=${Uri.encode(dayTitle.ifBlank { "_" })}" +
            "&mileageText=${Uri.encode(mileageText.ifBlank { "_" })}" +
            "&drivingDurationText=${Uri.encode(drivingDurationText.ifBlank { "_" })}" +
            "&totalCount=$totalCount&dayUnlocked=$isDayUnlocked" +
            "&lockedDays=${Uri.encode(lockedDayIndices.joinToString(","))}" +
            "&playUnit=$holdLongPressAction&sessionIdentity=$identity",
    )
}

@Composable
private fun AnimatedContentScope.JourneyDayMapRoute(
    navController: NavHostController,
    authUiState: State<AuthViewModel.UiState>,
    backStackEntry: NavBackStackEntry,
) {
    // Bundle.getInt yields 0 for a missing key, so this only returns when the arguments bundle
    // itself is absent.
    val entryGuideId = backStackEntry.arguments?.getInt("guideId") ?: return
    val entryIdentity = backStackEntry.arguments?.getLong("sessionIdentity")
    val currentIdentity = authUiState.value.sessionIdentity
    if (!routeSessionIsCurrent(entryIdentity, currentIdentity)) {
        // The entry belongs to another session, so leave the schedule map for the guide.
        LaunchedEffect(entryGuideId, currentIdentity) {
            navController.navigate("guideDetail/$entryGuideId") { launchSingleTop = true }
        }
        // Nothing else is composed for an entry from another session, so no view model is created
        // for it.
        return
    }
    // "_" is turned back into null here, mirroring the placeholder written when navigating.
    val mainJourneyId = backStackEntry.arguments?.getString("mainJourneyId")?.takeUnless { it == "_" }
    val journeyId = backStackEntry.arguments?.getString("journeyId") ?: return
    val dateId = backStackEntry.arguments?.getString("dateId")?.takeUnless { it == "_" }
    val dayIndex = backStackEntry.arguments?.getInt("dayIndex") ?: return
    val journeyType = backStackEntry.arguments?.getInt("journeyType") ?: 1
    val isUserLoggedIn = backStackEntry.arguments?.getBoolean("isSignedIn") ?: false
    val hasAnyRouteDayAccess = backStackEntry.arguments?.getBoolean("hasRouteAccess") ?: false
    val firstDayFullPreview = backStackEntry.arguments?.getBoolean("firstDayFullPreview") ?: false
    val isDayUnlocked = backStackEntry.arguments?.getBoolean("dayUnlocked") ?: false
    val lockedDayIndices = parseDayIndices(backStackEntry.arguments?.getString("lockedDays"))
    val nativeRouteId = backStackEntry.arguments?.getInt("nativeRouteId") ?: 0
    // Blank texts were sent as "_", so they come back as empty strings. A title that is literally
    // "_" also reads as empty.
    val dayTitle = backStackEntry.arguments?.getString("dayTitle")?.takeUnless { it == "_" }.orEmpty()
    val mileageText = backStackEntry.arguments?.getString("mileageText")?.takeUnless { it == "_" }.orEmpty()
    val drivingDurationText = backStackEntry.arguments
        ?.getString("drivingDurationText")
        ?.takeUnless { it == "_" }
        .orEmpty()
    val totalCount = backStackEntry.arguments?.getInt("totalCount") ?: 1
    val holdLongPressAction = backStackEntry.arguments?.getBoolean("playUnit") ?: false
    // The key includes the sign-in and access flags, so a change in either yields a fresh view
    // model instead of one holding the old access state.
    val mapViewModel = viewModel<JourneyDayMapViewModel>(
        key =
            "schedule-$journeyId-$isUserLoggedIn-" +
            "$hasAnyRouteDayAccess-$firstDayFullPreview",
    )
    // Unlike the map key, this one also includes the route id and day index, so each day gets its
    // own metrics instance.
    val metricsViewModel = viewModel<JourneyDayMetricsViewModel>(
        key =
            "schedule-metrics-$nativeRouteId-$journeyId-$dayIndex-" +
            "$isUserLoggedIn-$hasAnyRouteDayAccess-$firstDayFullPreview",
    )
    // popBackStack returns a Boolean, and the callback is typed to return Unit.
    val backAction = remember(navController) { { navController.popBackStack(); Unit } }
    val poiDetailAction = remember(navController, entryGuideId, nativeRouteId) {
        { pointId: String ->
            navController.navigate(
                "poiDetail/${Uri.encode(pointId)}?guideId=$entryGuideId" +
                    if (nativeRouteId > 0) "&nativeRouteId=$nativeRouteId" else "",
            )
            Unit
        }
    }
    val navigateMembership = remember(navController, isUserLoggedIn) {
        { navController.navigate(if (isUserLoggedIn) "membership" else "login") { launchSingleTop = true } }
    }
    val navigateRoadCondition = remember(navController, isUserLoggedIn) {
        {
            navController.navigate(
                if (isUserLoggedIn) "roadConditionReport" else "login",
            ) { launchSingleTop = true }
        }
    }

    JourneyDayMapScreen(
        guideId = entryGuideId,
        nativeRouteId = nativeRouteId,
        mainJourneyId = mainJourneyId,
        journeyId = journeyId,
        dateId = dateId,
        dayIndex = dayIndex,
        dayTitle = dayTitle,
        mileageText = mileageText,
        drivingDurationText = drivingDurationText,
        journeyType = journeyType,
        isUserLoggedIn = isUserLoggedIn,
        hasAnyRouteDayAccess = hasAnyRouteDayAccess,
        isDayUnlocked = isDayUnlocked,
        lockedDayIndices = lockedDayIndices,
        firstDayFullPreview = firstDayFullPreview,
        totalCount = totalCount,
        mapViewModel = mapViewModel,
        metricsViewModel = metricsViewModel,
        onBack = backAction,
        onNavigateToPoiDetail = poiDetailAction,
        onNavigateToMemberships = navigateMembership,
        onOpenRoadCondition = navigateRoadCondition,
        holdLongPressAction = holdLongPressAction,
    )
}

private fun openPoiComment(
    navController: NavHostController,
    pointId: String,
    authUiState: State<AuthViewModel.UiState>,
    title: String,
) {
    // Signed-out users are sent to login instead of the comment screen.
    navController.navigate(
        if (authUiState.value.isSignedIn) {
            "poiComment/${Uri.encode(pointId)}?title=${Uri.encode(title)}"
        } else {
            "login"
        },
    ) { launchSingleTop = true }
}

@Composable
private fun AnimatedContentScope.PoiCommentRoute(
    navController: NavHostController,
    authViewModel: AuthViewModel,
    authUiState: State<AuthViewModel.UiState>,
    backStackEntry: NavBackStackEntry,
) {
    val pointId = backStackEntry.arguments?.getString("pointId") ?: return
    val title = backStackEntry.arguments?.getString("title").orEmpty()
    val identity = authUiState.value.sessionIdentity
    // The key includes the session identity, so a new session starts with a fresh view model
    // rather than the previous session's draft.
    val viewModel = viewModel<PoiCommentViewModel>(
        key = "poi-comment-$pointId-$identity",
    )
    val backRoute =
        remember(navController) { { navController.popBackStack(); Unit } }
    // The receipt is only handed back while the session that opened the screen is still current.
    val confirmRoute = remember(authViewModel, identity, navController, viewModel) {
        {
            // Reads the live auth state at tap time, not the value captured at composition. On a
            // mismatch the tap does nothing.
            if (authViewModel.uiState.value.sessionIdentity == identity) {
                // The identity is stored next to the receipt so the previous screen can tell which
                // session wrote it.
                navController.previousBackStackEntry?.savedStateHandle?.set(
                    "poi_comment_receipt_session",
                    identity,
                )
                navController.previousBackStackEntry?.savedStateHandle?.set(
                    "poi_comment_receipt",
                    viewModel.state.value.content.trim(),
                )
                navController.popBackStack()
            }
            Unit
        }
    }
    PoiCommentScreen(pointId, title, viewModel, backRoute, confirmRoute)
}
