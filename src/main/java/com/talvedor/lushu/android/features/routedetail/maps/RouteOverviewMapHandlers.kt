/*
 * Holds the event handlers and helpers for the route overview map screen. Most handlers only flip
 * MutableState flags and tokens owned by the calling composable, or forward a call to
 * RouteOverviewMapViewModel, so the composable reacts on its next recomposition. The camera logic
 * and the recommended and niche handlers share flags such as requestRegionFitAfterNicheSearch and
 * applyPendingPreviewAfterFit, and clear them before acting. Navigation is prepared and launched
 * through MapGameNavigationFlow and AmapNavigator. The safe-area helper turns panel heights into
 * map insets.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.Manifest
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.talvedor.lushu.android.core.map.AmapNavigator
import com.talvedor.lushu.android.core.map.MapCameraRequest
import com.talvedor.lushu.android.core.map.MapSafeAreaInsets
import com.talvedor.lushu.android.ui.components.LocationPermissionPrimerStore

/**
 * Default for the floatingEnd parameter of mapGameSafeArea.
 */
internal val MAP_GAME_END_SAFE_AREA = 82.dp

/**
 * Both states come from the same target, so they stay consistent: a null target clears the scope
 * id and sets the request flag to false, and a non-null target stores its scopeId and sets the
 * flag to true.
 */
private fun openNavigation(
    target: MapGameNavigationTarget?,
    activeNavigationScopeId: MutableState<String?>,
    cloudNavigationRequested: MutableState<Boolean>,
) {
    activeNavigationScopeId.value = target?.scopeId
    cloudNavigationRequested.value = target != null
}

/**
 * Meant to be returned from a DisposableEffect block. onDispose removes the observer, so no
 * observer is left on the lifecycle after the effect is disposed or re-keyed. Only ON_RESUME
 * triggers revalidation of offline data for tripId.
 */
private fun DisposableEffectScope.lifecycleObserverEffect(
    lifecycleOwner: LifecycleOwner,
    model: RouteOverviewMapViewModel,
    tripId: Int,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            model.revalidateOfflineOnResume(tripId)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/**
 * Tapping the chip that is already active hands off to onFullRouteSelected and leaves every state
 * untouched. Any other chip becomes active and cancels a pending preview.
 */
private fun onRouteChipSelected(
    onFullRouteSelected: (String) -> Unit,
    activeRouteId: MutableState<String?>,
    cameraToken: MutableState<Long>,
    pendingPreview: MutableState<Boolean>,
    routeId: String,
) {
    if (activeRouteId.value == routeId) {
        onFullRouteSelected(routeId)
        return
    }
    activeRouteId.value = routeId
    // A new token value tells camera observers to refit, even when the route id alone would look
    // unchanged to them.
    cameraToken.value++
    pendingPreview.value = false
}

/**
 * With the recommended fit pending and at least two points, the camera gets bounds that cover
 * every point. For example, (30.0, 120.0) and (31.0, 121.0) give the box between those corners.
 * With fewer points, that flag stays true until a later list arrives, and the call falls through
 * to the next branches.
 */
private fun fitCameraToPoints(
    fitRecommendedOnNextPoints: MutableState<Boolean>,
    cameraRequest: MutableState<MapCameraRequest?>,
    fitFullRouteOnNextPoints: MutableState<Boolean>,
    fullRouteToken: MutableLongState,
    applyPendingPreviewAfterFit: MutableState<Boolean>,
    points: List<DoubleArray>,
) {
    when {
        fitRecommendedOnNextPoints.value && points.size >= 2 -> {
            // When no request exists yet, the first token is 1. Each later request is one above
            // the last.
            val tokenBase = cameraRequest.value?.token ?: 0L
            cameraRequest.value = MapCameraRequest(
                token = tokenBase + 1L,
                bounds = LatLngBounds.Builder().apply {
                    points.forEach { include(LatLng(it[0], it[1])) }
                }.build(),
            )
            fitRecommendedOnNextPoints.value = false
        }

        // fitFullRouteOnNextPoints is not cleared here. Arming the recommended fit makes the next
        // call that has two or more points fit the camera.
        fitFullRouteOnNextPoints.value -> {
            fullRouteToken.longValue++
            fitRecommendedOnNextPoints.value = true
        }

        else -> applyPendingPreviewAfterFit.value = true
    }
}

/**
 * Switching modes first cancels any pending preview and region fit. Entering RECOMMENDED drops the
 * niche card revision, and any other mode clears the recommended day in the model.
 */
private fun onGameModeSelected(
    model: RouteOverviewMapViewModel,
    gameMode: MutableState<MapGameMode>,
    applyPendingPreviewAfterFit: MutableState<Boolean>,
    requestRegionFitAfterNicheSearch: MutableState<Boolean>,
    nicheCardRevision: MutableState<String?>,
    it: MapGameMode,
) {
    gameMode.value = it
    applyPendingPreviewAfterFit.value = false
    requestRegionFitAfterNicheSearch.value = false
    if (it == MapGameMode.RECOMMENDED) {
        nicheCardRevision.value = null
    } else {
        model.clearRecommendedDay()
    }
}

private fun onRecommendedDismissed(
    model: RouteOverviewMapViewModel,
    clearRecommendedOnNextPoints: MutableState<Boolean>,
    requestRegionFitAfterNicheSearch: MutableState<Boolean>,
) {
    clearRecommendedOnNextPoints.value = false
    requestRegionFitAfterNicheSearch.value = false
    model.clearRecommendedDay()
}

/**
 * The flags are cleared before the model call. nicheCardRevision may be null and is passed through
 * as it is.
 */
private fun onRecommendedDaySelected(
    model: RouteOverviewMapViewModel,
    tripId: Int,
    nicheCardRevision: String?,
    clearRecommendedOnNextPoints: MutableState<Boolean>,
    requestRegionFitAfterNicheSearch: MutableState<Boolean>,
    it: MapGameDay,
) {
    clearRecommendedOnNextPoints.value = false
    requestRegionFitAfterNicheSearch.value = false
    model.selectRecommendedDay(tripId, nicheCardRevision, it)
}

private fun onRecommendedCleared(
    model: RouteOverviewMapViewModel,
    requestRegionFitAfterNicheSearch: MutableState<Boolean>,
) {
    requestRegionFitAfterNicheSearch.value = false
    model.clearRecommendedDay()
}

private fun onRetryPoiPoints(
    model: RouteOverviewMapViewModel,
    tripId: Int,
    it: MapGameNicheRoute,
) {
    model.retryPoiPoints(tripId, it.id)
}

/**
 * The flag is reset before launching, so the prompt is not raised again. Fine and coarse location
 * are requested together, and the result arrives through the launcher's callback.
 */
private fun onRequestLocationPermission(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    shouldAskLocationPermissionAfterStateChange: MutableState<Boolean>,
) {
    shouldAskLocationPermissionAfterStateChange.value = false
    permissionLauncher.launch(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ),
    )
}

/**
 * Records the deferral through LocationPermissionPrimerStore using the given context.
 */
private fun onDeferLocationPermission(
    context: Context,
    shouldAskLocationPermissionAfterStateChange: MutableState<Boolean>,
) {
    shouldAskLocationPermissionAfterStateChange.value = false
    LocationPermissionPrimerStore.markDeferred(context)
}

/**
 * The navigation flow for one map target: the points are prepared for the chosen mode (offline
 * with the offline caps), and only a user with full access may launch it.
 */
@Composable
internal fun MapGameNavigation(
    target: MapGameNavigationTarget,
    offline: Boolean,
    hasFullAccess: Boolean,
    onPoiClick: (String) -> Unit,
    onClose: () -> Unit,
    onMessage: (String) -> Unit,
) {
    val context = LocalContext.current
    // The route needs at least one point, since first() and last() throw on an empty list. With
    // two points there are no waypoints. The AMap hint takes priority over the notice, and no
    // message is shown when both are null.
    MapGameNavigationFlow(
        target = target,
        poiPickEnabled = offline,
        isAuthorized = hasFullAccess,
        onPoiDetail = onPoiClick,
        onDismiss = onClose,
        onLaunch = { navigation ->
            val route = navigation.points
            // Inner points of the route are passed on as waypoints.
            val amapResult = AmapNavigator.openRoutePlan(
                context = context,
                start = route.first(),
                end = route.last(),
                waypoints = route.drop(1).dropLast(1),
                offline = navigation.offline,
            )
            val message = amapResult.userHint ?: navigation.notice
            message?.let(onMessage)
        },
        prepare = { mode, ids -> prepareNavigationForMode(context, target, offline, mode, ids) },
    )
}

/**
 * The third inset is the sum of the panel and floating offsets, for example 200.dp + 16.dp =
 * 216.dp. The fixed 142.dp and 8.dp values and floatingEnd pass through unchanged.
 */
fun mapGameSafeArea(
    bottomPanelHeight: Dp,
    floatingBottom: Dp = 0.dp,
    floatingEnd: Dp = MAP_GAME_END_SAFE_AREA,
): MapSafeAreaInsets =
    MapSafeAreaInsets(
        142.dp,
        floatingEnd,
        bottomPanelHeight + floatingBottom,
        8.dp,
    )
