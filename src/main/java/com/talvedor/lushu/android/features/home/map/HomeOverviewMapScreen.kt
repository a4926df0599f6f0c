/*
 * Shows the home overview map screen, choosing a spinner, login redirect, membership gate,
 * location prompt, empty text, failure retry or the interactive map from the view model's UiState.
 * View model flows supply routes, regions and loading flags. Local state holds the query, the
 * selected route and region, and the camera requests that the map content consumes. Area loads use
 * an arm-then-settle cycle: region taps, locate events and user gestures call armRefresh, and an
 * effect waits for the viewport to settle before calling loadVisibleBounds. Settles that happen
 * while nothing is armed go to the view model's onViewportSettled instead. Location access goes
 * through a primer dialog and a permission launcher, and the permission state is rechecked on
 * every resume.
 */
package com.talvedor.lushu.android.features.home.map

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.amap.api.maps.model.LatLng
import com.talvedor.lushu.android.core.map.MapCameraRequest
import com.talvedor.lushu.android.core.map.MapInitialCamera
import com.talvedor.lushu.android.core.map.MapPerfLog
import com.talvedor.lushu.android.core.map.MapViewportBounds
import com.talvedor.lushu.android.core.map.rememberMapCameraMemory
import com.talvedor.lushu.android.ui.components.LocationPermissionPrimer
import com.talvedor.lushu.android.ui.components.LocationPermissionPrimerStore
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Passed to awaitSettledViewport as its quiet-period argument when an armed refresh waits for the
 * camera.
 */
private const val ARMED_REFRESH_QUIET_MS = 80L

/**
 * Passed to awaitSettledViewport as its overall wait argument; if no settled viewport comes back,
 * the armed refresh is dropped without a load.
 */
private const val ARMED_REFRESH_WAIT_MS = 1500L

private const val OVERVIEW_POI_CLUSTER_DISTANCE_DP = 80f

private const val OVERVIEW_POI_LABEL_BUDGET = 2

/**
 * Fallback starting camera for every map state when cameraMemory has no remembered camera.
 */
private val CHINA_OVERVIEW_CAMERA = MapInitialCamera(35.0, 104.5, 4f, true)

private val SEARCH_AREA_BUTTON_BAND = 52.dp

/**
 * Composes the overview map for whichever UiState the view model reports and routes user actions
 * back to it or to the navigation callbacks.
 */
@Composable
internal fun HomeOverviewMapScreen(
    viewModel: HomeOverviewMapViewModel,
    active: Boolean,
    onBack: () -> Unit,
    onRouteClick: (Int) -> Unit,
    onMembershipClick: () -> Unit,
    onNeedLogin: () -> Unit,
    onPoiClick: (String, Int) -> Unit = { _, _ -> },
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Kept in saved state so the search text survives recreation; it stays local and is only
    // passed to the map content.
    var query by rememberSaveable { mutableStateOf("") }
    // Cleared by query edits, by region selection, by locate events and when the route drops out
    // of the loaded list.
    var selectedGuideId by rememberSaveable { mutableStateOf<Int?>(null) }
    var showLocationPrimer by rememberSaveable { mutableStateOf(false) }
    val regions by viewModel.regions.collectAsState()
    val routesLoading by viewModel.routesLoading.collectAsState()
    val locating by viewModel.locating.collectAsState()
    val locationMessage by viewModel.locationMessage.collectAsState()

    // Measures how many frames it takes the UI to catch up after a loading/state change.
    LaunchedEffect(routesLoading, state) {
        // With perf logging off, the effect returns at once and waits for no frames.
        if (!MapPerfLog.enabled) return@LaunchedEffect
        val start = MapPerfLog.now()
        // Two frame waits before logging, so the step time covers the frames that follow the
        // change.
        withFrameNanos { }
        withFrameNanos { }
        MapPerfLog.step("overviewMap.uiFrames", start, "loading=$routesLoading")
    }

    val locateEvent by viewModel.locateEvents.collectAsState()
    val areaChanged by viewModel.areaChanged.collectAsState()
    val listResetToken by viewModel.listResetToken.collectAsState()
    val poiIntros by viewModel.poiIntros.collectAsState()
    var listExpanded by rememberSaveable { mutableStateOf(false) }
    var deniedHintDismissed by rememberSaveable { mutableStateOf(false) }
    var selectedRegion by rememberSaveable { mutableStateOf<String?>(null) }
    // Region whose loaded routes the camera should fit once loading ends; held in plain remember,
    // so a recreated screen forgets it.
    var regionRefitFor by remember { mutableStateOf<String?>(null) }
    // Keyed on active; supplies initialCamera and records camera changes through record.
    val cameraMemory = rememberMapCameraMemory(active)
    // Each request carries a fresh id, so asking for the same bounds twice still produces a new
    // request: the first call gets id 1, the next id 2.
    var cameraRequest by remember { mutableStateOf<MapCameraRequest?>(null) }
    var cameraRequestId by remember { mutableLongStateOf(0L) }
    // Remembered once; each call increments the counter and applies the caller's copy changes to a
    // request with that id.
    val moveCamera: (MapCameraRequest.() -> MapCameraRequest) -> Unit = remember {
        { build ->
            cameraRequestId += 1
            cameraRequest = MapCameraRequest(cameraRequestId).build()
        }
    }
    // Latest viewport reported by the map, wrapped so each settle is a new value even when the
    // bounds repeat.
    var settledViewport by remember { mutableStateOf<SettledViewport<MapViewportBounds>?>(null) }
    var armedFromViewport by remember { mutableStateOf<SettledViewport<MapViewportBounds>?>(null) }
    // Starts armed when the view model has no loaded bounds yet, so the first settle triggers a
    // full load.
    var refreshArmed by remember { mutableStateOf(!viewModel.hasLoadedBounds) }
    var armedResetsList by remember { mutableStateOf(false) }
    // Starting at 1 when already armed makes the load effect run on first composition; 0 means no
    // refresh was ever armed.
    var armGeneration by remember { mutableIntStateOf(if (refreshArmed) 1 else 0) }
    var armedPreviewsRoutes by remember { mutableStateOf(false) }

    // Arms a refresh of the visible bounds; the effect below loads them once the camera has settled.
    fun armRefresh(resetsList: Boolean, previewsRoutes: Boolean = false) {
        // Snapshot of the viewport at arm time, handed to awaitSettledViewport as its last
        // argument.
        armedFromViewport = settledViewport
        armedPreviewsRoutes = armedPreviewsRoutes || previewsRoutes
        refreshArmed = true
        armedResetsList = armedResetsList || resetsList
        armGeneration += 1
    }

    // Only the Loaded and LocationDenied branches pass onViewportChange, so armed loads wait until
    // one of them is showing.
    val mapReady =
        state is HomeOverviewMapViewModel.UiState.Loaded ||
            state is HomeOverviewMapViewModel.UiState.LocationDenied
    LaunchedEffect(armGeneration, mapReady) {
        // Nothing armed yet, or no map that reports viewports, so there is nothing to load.
        if (armGeneration == 0 || !mapReady) return@LaunchedEffect
        val start = MapPerfLog.now()
        // Gets both a flow of settledViewport and a direct getter for its current value.
        val settled = awaitSettledViewport(
            snapshotFlow { settledViewport },
            { settledViewport },
            ARMED_REFRESH_WAIT_MS,
            ARMED_REFRESH_QUIET_MS,
            armedFromViewport,
        )
        // A null result leaves bounds null, so the cycle ends without loading.
        val bounds = settled?.bounds
        MapPerfLog.step("overviewMap.awaitViewport", start, "generation=$armGeneration")
        // Cleared before the load so later settles reach viewModel.onViewportSettled again.
        refreshArmed = false
        if (bounds != null) {
            viewModel.loadVisibleBounds(bounds, armedResetsList, armedPreviewsRoutes)
        }
        // Reset only after the effect completes; if a newer arm cancels this run, the merged flags
        // carry into the next run.
        armedResetsList = false
        armedPreviewsRoutes = false
    }

    // Every settle is recorded, but while a refresh is armed the armed effect owns the load, so
    // the view model is not notified.
    val onViewportSettled: (MapViewportBounds) -> Unit = { bounds ->
        settledViewport = SettledViewport(bounds)
        if (!refreshArmed) {
            viewModel.onViewportSettled(bounds)
        }
    }

    // The camera moves only when a route becomes selected and overviewRouteFocusBounds returns
    // bounds for it; deselecting leaves the camera where it is.
    val onRouteSelect: (OverviewRouteItem) -> Unit = { route ->
        val next = HomeOverviewMapPresentation.toggledSelection(selectedGuideId, route.guideId)
        selectedGuideId = next
        if (next != null) {
            val bounds = overviewRouteFocusBounds(route)
            if (bounds != null) {
                moveCamera { copy(bounds = bounds) }
            }
        }
    }

    // Tapping the selected region again, or passing null, clears the region and any pending refit.
    // A new region clears the route selection and moves to the region's bounds when known. It then
    // arms a list-resetting load and marks the region for a later fit to its loaded routes.
    val onRegionClick: (String?) -> Unit = { region ->
        if (region == null || selectedRegion == region) {
            selectedRegion = null
            regionRefitFor = null
        } else {
            selectedRegion = region
            selectedGuideId = null
            val bounds = OverviewCameraPolicy.regionBounds(regions, region)
            if (bounds != null) {
                moveCamera { copy(bounds = bounds.toLatLngBounds()) }
            }
            regionRefitFor = region
            armRefresh(true)
        }
    }

    // True only when there is no remembered camera; saved so a recreated screen does not fit the
    // country view a second time.
    var fitChinaPending by rememberSaveable { mutableStateOf(cameraMemory.initialCamera == null) }
    // Passed to every map state as initialFitBounds until onChinaFitApplied runs.
    val chinaFit = if (fitChinaPending) OverviewCameraPolicy.CHINA_FIT else null
    val onChinaFitApplied: () -> Unit = {
        regionRefitFor = null
        fitChinaPending = false
    }

    // Drops region selection and any pending region refit before the view model searches the
    // current area.
    val onSearchArea: () -> Unit = {
        selectedRegion = null
        regionRefitFor = null
        viewModel.searchThisArea()
    }

    // Only locate events newer than the last handled token move the camera, so a restore doesn't replay them.
    var handledLocateToken by rememberSaveable { mutableLongStateOf(locateEvent?.token ?: 0L) }
    // Starting handledLocateToken at the current token skips an event that already exists when the
    // screen first composes.
    LaunchedEffect(locateEvent?.token) {
        val event = locateEvent ?: return@LaunchedEffect
        // Tokens at or below the handled one are old or replayed events and do nothing.
        if (event.token <= handledLocateToken) return@LaunchedEffect
        handledLocateToken = event.token
        selectedRegion = null
        selectedGuideId = null
        regionRefitFor = null
        // Centres on the located point at zoom 8 and arms a load that resets the list and previews
        // routes.
        moveCamera { copy(center = LatLng(event.latitude, event.longitude), zoom = 8f) }
        armRefresh(true, true)
    }

    // Null for every state without a route list, which leaves the selection alone in the effect
    // below.
    val loadedRoutes: List<OverviewRouteItem>? = when (val current = state) {
        is HomeOverviewMapViewModel.UiState.Loaded -> current.routes
        is HomeOverviewMapViewModel.UiState.LocationDenied -> current.cachedRoutes
        else -> null
    }
    // Drop the selection when the selected route is no longer among the loaded routes.
    LaunchedEffect(loadedRoutes) {
        if (selectedGuideId != null && loadedRoutes != null &&
            loadedRoutes.none { it.guideId == selectedGuideId }
        ) {
            selectedGuideId = null
        }
    }

    // Once a region's routes have loaded, fit the camera to them.
    LaunchedEffect(regionRefitFor, refreshArmed, routesLoading, loadedRoutes) {
        val region = regionRefitFor ?: return@LaunchedEffect
        // Reads routesLoading.value directly so the check uses the latest loading flag, not the
        // value collected at the last recomposition.
        if (!OverviewCameraPolicy.regionRefitReady(refreshArmed, viewModel.routesLoading.value)) {
            return@LaunchedEffect
        }
        // Cleared before the region check, so a refit for a region the user has since changed is
        // dropped rather than retried.
        regionRefitFor = null
        if (selectedRegion != region) return@LaunchedEffect
        // No routes for the region means no fit and no further refresh.
        val bounds = OverviewCameraPolicy.regionRoutesBounds(loadedRoutes.orEmpty(), region)
            ?: return@LaunchedEffect
        moveCamera { copy(bounds = bounds.toLatLngBounds()) }
        // The fitted camera gets a fresh load of its bounds without resetting the list.
        armRefresh(false)
    }

    // Saved across recreation so returning from the login screen is recognised; reset once access
    // succeeds.
    var loginRedirected by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(state) {
        if (state is HomeOverviewMapViewModel.UiState.Loaded) {
            loginRedirected = false
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val granted = grants.values.any { it }
        LocationPermissionPrimerStore.recordResult(context, granted)
        if (granted) {
            viewModel.locateUser(context)
        } else {
            viewModel.onLocationDenied()
        }
    }

    // Re-runs the access check on first composition and each time active flips.
    LaunchedEffect(active) {
        viewModel.checkAccess(true)
    }

    val mapVisible = state is HomeOverviewMapViewModel.UiState.Loaded
    // Auto-shows the primer when the map first becomes Loaded without location permission, if the
    // primer store allows it.
    LaunchedEffect(mapVisible) {
        if (mapVisible && !hasLocationPermission(context) &&
            LocationPermissionPrimerStore.shouldAutoShow(context)
        ) {
            showLocationPrimer = true
        }
    }

    // Rechecks permission on each resume, such as returning from the app settings screen opened in
    // the denied state; the observer is removed on dispose and re-added if the lifecycle owner
    // changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refreshPermission(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PtlsColors.PageBackground),
    ) {
        when (val current = state) {
            HomeOverviewMapViewModel.UiState.CheckingAccess,
            HomeOverviewMapViewModel.UiState.Locating,
            HomeOverviewMapViewModel.UiState.Loading -> {
                // The three in-progress states share one centred spinner.
                OverviewCenter {
                    CircularProgressIndicator()
                }
            }

            HomeOverviewMapViewModel.UiState.NeedsLogin -> {
                // Redirect to login once; coming back here again without logging in leaves the screen.
                LaunchedEffect(Unit) {
                    if (loginRedirected) {
                        onBack()
                    } else {
                        loginRedirected = true
                        viewModel.onRedirectToLogin()
                        onNeedLogin()
                    }
                }
                OverviewCenter {
                    Text("请先登录", color = PtlsColors.SecondaryText)
                }
            }

            HomeOverviewMapViewModel.UiState.MembershipLocked -> {
                // Dismissing the gate goes back; the confirm action notifies the view model before
                // opening membership.
                OverviewMapMemberGateDialog(onBack) {
                    viewModel.onOpenMembershipFromGate()
                    onMembershipClick()
                }
            }

            HomeOverviewMapViewModel.UiState.LeaveAfterMembership -> {
                // Leaves the screen as soon as this state appears.
                LaunchedEffect(Unit) {
                    onBack()
                }
            }

            HomeOverviewMapViewModel.UiState.NeedsLocation -> {
                Box(modifier = Modifier.fillMaxSize()) {
                    // The map shows no routes and reports no viewport settles. Gestures still arm
                    // a refresh, but mapReady is false here, so that load waits until a Loaded or
                    // LocationDenied state appears.
                    OverviewMapContent(
                        routes = emptyList(),
                        query = query,
                        selectedGuideId = null,
                        onQueryChange = { query = it },
                        onSelect = {},
                        onOpen = onRouteClick,
                        showRoutePanel = false,
                        initialCamera = cameraMemory.initialCamera ?: CHINA_OVERVIEW_CAMERA,
                        onCameraChange = cameraMemory::record,
                        initialFitBounds = chinaFit,
                        onUserInteraction = { armRefresh(false) },
                        onInitialFit = onChinaFitApplied,
                    )
                    // Opens the primer, and through it the permission request, instead of asking
                    // for permission directly.
                    Button(
                        onClick = { showLocationPrimer = true },
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .navigationBarsPadding()
                            .padding(bottom = 28.dp),
                    ) {
                        Text("开启定位")
                    }
                }
            }

            HomeOverviewMapViewModel.UiState.Empty -> {
                OverviewCenter {
                    Text("附近暂无路线", color = PtlsColors.SecondaryText)
                }
            }

            is HomeOverviewMapViewModel.UiState.Failed -> {
                OverviewCenter {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(current.message, color = PtlsColors.SecondaryText)
                        // Retry starts over from the access check.
                        Button(onClick = { viewModel.checkAccess(true) }) {
                            Text("重试")
                        }
                    }
                }
            }

            is HomeOverviewMapViewModel.UiState.Loaded -> {
                // Editing the query here also clears the selected route.
                OverviewMapContent(
                    routes = current.routes,
                    query = query,
                    selectedGuideId = selectedGuideId,
                    onQueryChange = {
                        query = it
                        selectedGuideId = null
                    },
                    onSelect = onRouteSelect,
                    onOpen = onRouteClick,
                    onViewportChange = onViewportSettled,
                    initialCamera = cameraMemory.initialCamera ?: CHINA_OVERVIEW_CAMERA,
                    onCameraChange = cameraMemory::record,
                    regions = regions,
                    selectedRegion = selectedRegion,
                    onRegionSelect = onRegionClick,
                    cameraRequest = cameraRequest,
                    onLocate = {
                        if (hasLocationPermission(context)) {
                            viewModel.locateUser(context)
                        } else {
                            showLocationPrimer = true
                        }
                    },
                    isRefreshing = routesLoading,
                    isLocating = locating,
                    panelTitle = locationMessage,
                    canLoadMore = current.boundsLoadFailed,
                    onLoadMore = viewModel::retryVisibleBounds,
                    showPois = listExpanded,
                    onPoiToggle = { listExpanded = it },
                    poiLabels = poiIntros,
                    onPoiLabelTap = viewModel::requestPoiIntro,
                    onPoiSelect = onPoiClick,
                    showSearchAreaButton = areaChanged,
                    onSearchArea = onSearchArea,
                    listResetToken = listResetToken,
                    onHoldListOrderChange = { viewModel.holdListOrder = it },
                    initialFitBounds = chinaFit,
                    onUserInteraction = { armRefresh(false) },
                    onInitialFit = onChinaFitApplied,
                )
            }

            is HomeOverviewMapViewModel.UiState.LocationDenied -> {
                // Shows the cached routes with the location-unavailable notice, whose dismissal is
                // saved in deniedHintDismissed.
                OverviewMapContent(
                    routes = current.cachedRoutes,
                    query = query,
                    selectedGuideId = selectedGuideId,
                    onQueryChange = {
                        query = it
                        selectedGuideId = null
                    },
                    onSelect = onRouteSelect,
                    onOpen = onRouteClick,
                    onViewportChange = onViewportSettled,
                    locationUnavailable = true,
                    onEnableLocation = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${context.packageName}"),
                            ),
                        )
                    },
                    initialCamera = cameraMemory.initialCamera ?: CHINA_OVERVIEW_CAMERA,
                    onCameraChange = cameraMemory::record,
                    regions = regions,
                    selectedRegion = selectedRegion,
                    onRegionSelect = onRegionClick,
                    cameraRequest = cameraRequest,
                    onLocate = { showLocationPrimer = true },
                    isRefreshing = routesLoading,
                    isLocating = locating,
                    panelTitle = locationMessage,
                    canLoadMore = current.boundsLoadFailed,
                    onLoadMore = viewModel::retryVisibleBounds,
                    showPois = listExpanded,
                    onPoiToggle = { listExpanded = it },
                    poiLabels = poiIntros,
                    onPoiLabelTap = viewModel::requestPoiIntro,
                    onPoiSelect = onPoiClick,
                    showSearchAreaButton = areaChanged,
                    onSearchArea = onSearchArea,
                    listResetToken = listResetToken,
                    onHoldListOrderChange = { viewModel.holdListOrder = it },
                    locationNoticeDismissed = deniedHintDismissed,
                    onLocationNoticeDismissedChange = { deniedHintDismissed = it },
                    initialFitBounds = chinaFit,
                    onUserInteraction = { armRefresh(false) },
                    onInitialFit = onChinaFitApplied,
                )
            }
        }

        // Drawn after the state content in the same Box, so it sits over every state in the
        // top-start corner.
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 10.dp, top = 22.dp)
                .size(42.dp)
                .background(PtlsColors.BrandDark.copy(alpha = 0.9f), CircleShape),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = Color.White,
            )
        }
    }

    // Drawn outside the Box, so the primer can appear over any state, including the NeedsLocation
    // button flow.
    if (showLocationPrimer) {
        LocationPermissionPrimer(
            {
                // Requests fine and coarse location together; the launcher callback above handles
                // the result.
                permissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
                showLocationPrimer = false
            },
            {
                // Declining records the deferral in the primer store and hides the dialog without
                // requesting anything.
                LocationPermissionPrimerStore.markDeferred(context)
                showLocationPrimer = false
            },
        )
    }
}
