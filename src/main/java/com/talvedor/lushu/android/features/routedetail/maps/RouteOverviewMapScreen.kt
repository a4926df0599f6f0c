/*
 * Renders a route's overview map screen. It collects the view model's UI state and its
 * offline-access-refresh flag, works out which map mode is active (recommended days or niche
 * routes), and picks one map composable plus the pills, drawers and sheets drawn over it. Mode,
 * selected niche route, sheet flags and focused POI live in saveable locals here. Route data and
 * the selected day live in the view model, which this screen tells to load, revalidate offline
 * access, and select or clear a day. A navigation target is derived from the same state and shown
 * as an overlay only after the user opens it. Location permission goes through a primer and then a
 * system launcher. Counter nonces drive one-shot camera actions in the map tools.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.Manifest
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.talvedor.lushu.android.core.map.MapCameraRequest
import com.talvedor.lushu.android.core.map.MapFloatingControlInsets
import com.talvedor.lushu.android.core.map.MapFocusRequest
import com.talvedor.lushu.android.core.map.focusRequestMovesCamera
import com.talvedor.lushu.android.core.map.rememberMapCameraMemory
import com.talvedor.lushu.android.core.map.rememberOfflineJourneyViewport
import com.talvedor.lushu.android.core.map.shouldClearFocusOnScopeChange
import com.talvedor.lushu.android.core.network.rememberNetworkAvailable
import com.talvedor.lushu.android.features.offline.OfflineVisibleAccessTicker
import com.talvedor.lushu.android.features.routedetail.JourneyCopy
import com.talvedor.lushu.android.features.routedetail.access.RouteAccessState
import com.talvedor.lushu.android.features.routedetail.access.RouteMapAccessPolicy
import com.talvedor.lushu.android.features.routedetail.journeyUnit
import com.talvedor.lushu.android.features.routedetail.maps.RouteOverviewMapViewModel.UiState
import com.talvedor.lushu.android.ui.components.LocationPermissionPrimer
import com.talvedor.lushu.android.ui.components.LocationPermissionPrimerStore
import com.talvedor.lushu.android.ui.components.PtlsMapActionPill
import com.talvedor.lushu.android.ui.components.PtlsMapMetricPill
import com.talvedor.lushu.android.ui.components.PtlsMapTopPill
import com.talvedor.lushu.android.ui.components.PtlsPrimaryButton
import com.talvedor.lushu.android.ui.components.locationPrimerMapBenefits
import com.talvedor.lushu.android.ui.components.ptlsMapActionPillHeight
import com.talvedor.lushu.android.ui.theme.PtlsColors

const val MAP_GAME_CAMERA_MARGIN = 0.12f
private const val NICHE_BRANCH_ID_PREFIX = "niche-branch:"
private const val NICHE_DAY_ID_PREFIX = "niche-day:"
/**
 * Peek height used until a bottom sheet has reported its measured height through onSizeChanged.
 */
private val MAP_GAME_PEEK_FALLBACK = 124.dp
private val NICHE_LABEL_HALF_WIDTH = 82.dp

/**
 * guideId and mainJourneyId are passed through to every view model load, select and retry call.
 * hasFullAccess chooses between journey access and the guest preview. lineUnit only changes the
 * unit label used in copy.
 */
@Composable
fun RouteOverviewMapScreen(
  guideId: Int,
  mainJourneyId: String?,
  hasFullAccess: Boolean,
  viewModel: RouteOverviewMapViewModel,
  onBack: () -> Unit,
  onPoiClick: (String) -> Unit,
  routeName: String = "",
  lineUnit: Boolean = false,
  onMapTools: () -> Unit = {},
) {
  // The unit label is also compared with a fixed literal further down to pick between the two
  // variants of the pick title and hint copy.
  val unitLabel = journeyUnit(lineUnit, 1)
  val state by viewModel.uiState.collectAsState()
  val accessRefreshing by viewModel.offlineAccessRefreshing.collectAsState()
  val context = LocalContext.current
  val lifecycleOwner = LocalLifecycleOwner.current
  val networkAvailable = rememberNetworkAvailable()
  val density = LocalDensity.current
  // Holds the mode the user asked for, which may not be available for the loaded data. Reads that
  // depend on availability use activeMode instead.
  var mode by rememberSaveable { mutableStateOf(MapGameMode.RECOMMENDED) }
  var selectedNicheRouteId by rememberSaveable { mutableStateOf<String?>(null) }
  var sheetExpanded by rememberSaveable { mutableStateOf(false) }
  // While true, the recommended-day picker sheet replaces the POI drawer. Every path that closes
  // it also collapses sheetExpanded.
  var recommendedSheetOpen by rememberSaveable { mutableStateOf(false) }
  var showNavigation by rememberSaveable { mutableStateOf(false) }
  val stateHolder = rememberSaveableStateHolder()
  var navigationScope by rememberSaveable { mutableStateOf<String?>(null) }
  // Enabled only while a sheet is open, so back first collapses the sheets. Once both flags are
  // false, back falls through to the default handling.
  BackHandler(enabled = sheetExpanded || recommendedSheetOpen) {
    sheetExpanded = false
    recommendedSheetOpen = false
  }
  // Height in pixels of whichever bottom sheet or drawer is currently shown, written by its
  // onSizeChanged. A value of 0 means nothing has been measured yet.
  var peekExtent by rememberSaveable { mutableStateOf(0) }
  var metricPillWidthPx by remember { mutableStateOf(0) }
  val access = if (hasFullAccess) {
    RouteAccessState.journeyAccess()
  } else {
    RouteAccessState.guestPreview
  }
  val policy = RouteMapAccessPolicy.forOverview(access)
  // Null for every non-Loaded state, so the presentation, target and visibility values derived
  // from it collapse to null or false.
  val loaded = state as? UiState.Loaded
  val modePresentation = loaded?.let {
    mapGameModePresentation(it.recommendedDays.size, it.nicheItems.size)
  }
  // Before data loads there is no presentation, so the raw saved mode is used unchanged.
  val activeMode = modePresentation?.normalized(mode) ?: mode
  // A day only counts as selected once its payload has arrived. This stops the camera memories
  // from switching to a day scope before that day's geometry exists.
  val selectedDayId = loaded?.selectedDay?.id?.takeIf { loaded.selectedDayPayload != null }
  // Each combination of guide, mode, day and niche route keeps its own remembered camera. The
  // online memory goes into the map tools, and the offline one is handed to OfflineMapGame.
  val onlineCameraMemory = rememberMapCameraMemory(
    guideId,
    activeMode,
    selectedDayId,
    selectedNicheRouteId,
  )
  val offlineCameraMemory = rememberOfflineJourneyViewport(
    guideId,
    activeMode,
    selectedDayId,
    selectedNicheRouteId,
  )
  // For example, peekExtent 0 gives the 124.dp fallback, while 300 px at density 2.5 gives 120.dp.
  val peekHeight = peekExtent.takeIf { it > 0 }?.let { with(density) { it.toDp() } } ?: MAP_GAME_PEEK_FALLBACK
  var actionPillWidthPx by remember { mutableStateOf(0) }
  val nicheRoute = loaded?.let { readyNicheRoute(it.nicheItems, selectedNicheRouteId) }
  // Mirrors the exact condition under which the bottom pick pill is drawn later, so the bottom
  // inset is reserved only while that pill is on screen. In recommended mode this needs no
  // selected day and at least one day. In niche mode it needs no ready route and at least one
  // item.
  val pickPillVisible = loaded != null && !sheetExpanded && when (activeMode) {
    MapGameMode.RECOMMENDED -> loaded.selectedDay == null && loaded.recommendedDays.isNotEmpty()
    MapGameMode.NICHE -> nicheRoute == null && loaded.nicheItems.isNotEmpty()
  }
  // Mirrors when the side navigation pill is drawn, so the end inset accounts for its measured
  // width only while it is visible.
  val actionPillVisible = loaded != null && !sheetExpanded && when (activeMode) {
    MapGameMode.RECOMMENDED -> MapGameNavigationPolicy.canNavigate(loaded.selectedDay, loaded.selectedDayPayload)
    MapGameMode.NICHE -> nicheRoute != null
  }
  // Scope ids are prefixed "day:" or "niche:", so a day and a niche route with the same id never
  // share navigation scope or saved navigation state.
  val navigationTarget = if (loaded != null) {
    when (activeMode) {
      MapGameMode.RECOMMENDED -> {
        val payload = loaded.selectedDayPayload
        val day = loaded.selectedDay
        if (payload != null && day != null) {
          MapGameNavigationTarget(
            "day:${day.id}",
            mainJourneyId,
            day.dateId,
            day.journeyType,
            payload.polyline,
            payload.poiPoints,
            "\u7b2c ${day.dayIndex} $unitLabel \u00b7 ${payload.poiPoints.size} \u4e2a\u6e38\u73a9\u70b9",
          )
        } else {
          null
        }
      }
      MapGameMode.NICHE -> nicheRoute?.let { route ->
        val day = loaded.nicheItems.firstOrNull { it.id == route.id }?.day
        MapGameNavigationTarget(
          "niche:${route.id}",
          loaded.nicheNavigationJourneyId,
          day?.dateId,
          2,
          route.polyline,
          route.poiPoints,
          route.title,
        )
      }
    }
  } else {
    null
  }

  // While access is refreshing this does nothing, so a refresh alone never closes navigation.
  // Afterwards, navigation closes if the current target's scope differs from the one that was
  // opened, or if full access is gone. For example, opening navigation for day:5 and then
  // selecting day:6 changes the scope and hides it.
  LaunchedEffect(navigationTarget?.scopeId, hasFullAccess, accessRefreshing) {
    if (!accessRefreshing) {
      if (navigationScope != navigationTarget?.scopeId || !hasFullAccess) {
        showNavigation = false
      }
    }
  }
  // The map's safe area combines the sheet peek height, a bottom inset that exists only while the
  // pick pill is visible, and an end inset beside the side pill based on its last measured width.
  val safeArea = mapGameSafeArea(
    peekHeight,
    MapFloatingControlInsets.bottomInsetAbovePanel(pickPillVisible, ptlsMapActionPillHeight(true, false)),
    MapFloatingControlInsets.endInsetBesideSidePill(
      MAP_GAME_END_SAFE_AREA,
      actionPillVisible,
      with(density) { actionPillWidthPx.toDp() },
    ),
  )
  // Reloads whenever guide, journey, access or connectivity changes. Regaining network therefore
  // triggers a fresh load with networkAvailable set to true.
  LaunchedEffect(guideId, mainJourneyId, hasFullAccess, networkAvailable) {
    viewModel.load(guideId, mainJourneyId, policy, networkAvailable)
  }
  // On every resume, offline access is revalidated. The observer is removed when the effect leaves
  // or its keys change, so observers never stack up.
  DisposableEffect(lifecycleOwner, guideId, viewModel) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) {
        viewModel.revalidateOfflineWhileVisible(guideId)
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose {
      lifecycleOwner.lifecycle.removeObserver(observer)
    }
  }
  // The ticker is only active while the loaded data came from an offline package.
  OfflineVisibleAccessTicker(guideId, loaded != null && loaded.fromOfflinePackage) {
    viewModel.revalidateOfflineWhileVisible(guideId)
  }
  var railToggleOn by rememberSaveable { mutableStateOf(false) }
  // Incrementing this asks the map to locate once. A counter is used so that repeated requests
  // still differ from the previous value.
  var locateNonce by remember { mutableLongStateOf(0L) }
  var followingLocation by remember { mutableStateOf(false) }
  var cameraRequest by remember { mutableStateOf<MapCameraRequest?>(null) }
  var showLocationPrimer by remember { mutableStateOf(false) }
  // Plain remember rather than rememberSaveable, so the permission state is checked again after
  // recreation.
  var locationEnabled by remember {
    mutableStateOf(mapToolLocationGranted(context))
  }
  // Fine or coarse location counts as granted if either is granted. A grant also triggers one
  // locate and turns on following.
  val permissionLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions(),
  ) { grants ->
    val granted = grants.values.any { it }
    LocationPermissionPrimerStore.recordResult(context, granted)
    locationEnabled = granted
    if (granted) {
      locateNonce += 1L
      followingLocation = true
    }
  }
  var focusedPoiId by rememberSaveable { mutableStateOf<String?>(null) }
  var focusNonce by rememberSaveable { mutableStateOf(0L) }
  var focusByUser by rememberSaveable { mutableStateOf(false) }
  var focusScope by rememberSaveable { mutableStateOf<String?>(null) }
  // Captured once at first composition. Because focusNonce is restored from saved state, comparing
  // the two lets focusRequestMovesCamera tell a restored focus apart from one raised after this
  // composition started.
  val initialFocusNonce = remember { focusNonce }
  // The first tap on a POI in the drawer focuses it on the map. A second tap on the
  // already-focused POI opens its details through onPoiClick.
  val onDrawerPoiClick: (String) -> Unit = { poiId ->
    if (focusedPoiId == poiId) {
      onPoiClick(poiId)
    } else {
      focusedPoiId = poiId
      focusNonce += 1L
      focusByUser = true
    }
  }
  val focusRequest = focusedPoiId?.let { poiId ->
    MapFocusRequest(
      poiId,
      focusNonce,
      focusRequestMovesCamera(focusByUser, focusNonce, initialFocusNonce),
    )
  }
  // Bundles the tool state for the online maps. The two callbacks clear focus when the map asks,
  // and focus a tapped annotation the same way a drawer tap does. Annotations without an id are
  // ignored.
  val assignedTools = MapGameMapTools(
    locationEnabled,
    locateNonce,
    railToggleOn,
    cameraRequest,
    onlineCameraMemory,
    focusRequest,
    { focusedPoiId = null },
    { annotation ->
      val poiId = annotation.id
      if (poiId != null) {
        focusedPoiId = poiId
        focusNonce += 1L
        focusByUser = true
      }
    },
  )

  // Records the scope being opened, so the effect above keeps navigation visible only while the
  // target stays in that scope.
  fun openNavigation() {
    val target = navigationTarget ?: return
    navigationScope = target.scopeId
    showNavigation = true
  }

  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(PtlsColors.pageBackground),
  ) {
    when (val uiState = state) {
      UiState.Idle, UiState.Loading -> {
        MapCenter(RouteOverviewMapSlots.loading)
      }
      is UiState.Locked -> {
        MapCenter { Text(uiState.message, color = PtlsColors.secondaryText) }
      }
      UiState.NoTrack -> {
        MapCenter { Text("\u6682\u65e0\u8def\u7ebf\u8f68\u8ff9", color = PtlsColors.secondaryText) }
      }
      is UiState.Failed -> {
        MapCenter {
          Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            Text(uiState.message, color = PtlsColors.secondaryText)
            PtlsPrimaryButton("\u91cd\u65b0\u52a0\u8f7d", {
              viewModel.load(guideId, mainJourneyId, policy, networkAvailable, true)
            })
          }
        }
      }
      is UiState.Loaded -> {
        // Map choice order: an offline package wins in every mode, then a ready niche route, then
        // a recommended day with its payload, then the niche overview, and otherwise the full
        // overview. For example, in recommended mode with a day selected but its payload still
        // loading, the full overview is shown.
        val route = readyNicheRoute(uiState.nicheItems, selectedNicheRouteId)
        val dayPayload = uiState.selectedDayPayload
        if (uiState.fromOfflinePackage) {
          // The offline map gets a copy of the safe area with its first field replaced by 196.dp.
          // Picking a niche route here also collapses the sheet.
          OfflineMapGame(
            offlineMapGameContent(uiState, activeMode, route),
            safeArea.copy(196.dp),
            focusRequest,
            offlineCameraMemory,
            onPoiClick,
            {
              selectedNicheRouteId = it
              sheetExpanded = false
            },
          )
        } else if (activeMode == MapGameMode.NICHE && route != null) {
          LoadedNicheRouteMap(
            route,
            uiState.payload.polyline,
            onPoiClick,
            safeArea,
            assignedTools,
          )
        } else if (activeMode == MapGameMode.RECOMMENDED && dayPayload != null) {
          LoadedRecommendedDayMap(
            dayPayload,
            uiState.selectedDay,
            uiState.payload.polyline,
            uiState.overviewDaySegments,
            onPoiClick,
            safeArea,
            assignedTools,
          )
        } else if (activeMode == MapGameMode.NICHE) {
          LoadedNicheOverviewMap(
            uiState.payload.polyline,
            uiState.nicheItems,
            {
              selectedNicheRouteId = it
              sheetExpanded = false
            },
            safeArea,
            uiState.overviewDaySegments,
            uiState.recommendedDays.associate { it.dayIndex to it.title },
            assignedTools,
          )
        } else {
          LoadedOverviewMap(
            uiState,
            onPoiClick,
            safeArea,
            assignedTools,
          )
        }
      }
    }
    // When the available modes change and the saved mode is no longer valid, the mode is switched
    // and the sheet, niche selection and view-model day are all reset. Without this reset, stale
    // selections from the old mode would remain.
    LaunchedEffect(modePresentation?.defaultMode, modePresentation?.availableModes) {
      val presentation = modePresentation ?: return@LaunchedEffect
      val normalized = presentation.normalized(mode)
      if (normalized != mode) {
        mode = normalized
        sheetExpanded = false
        selectedNicheRouteId = null
        viewModel.clearRecommendedDay()
      }
    }
    val titleDay = loaded?.selectedDay
    // Keys off selectedNicheRouteId rather than the ready route, so the title changes as soon as a
    // route is chosen, even before it is ready.
    val pillTitle = if (activeMode == MapGameMode.NICHE && selectedNicheRouteId != null) {
      "\u5c0f\u4f17\u73a9\u6cd5"
    } else if (activeMode == MapGameMode.RECOMMENDED && titleDay != null) {
      "\u7b2c ${titleDay.dayIndex} $unitLabel"
    } else {
      "\u5168\u7a0b"
    }
    val pillLabel = if (routeName.isNotBlank()) {
      "\u6cbf\u9014\u6e38\u73a9 \u00b7 $routeName"
    } else {
      "\u6cbf\u9014\u6e38\u73a9"
    }
    // For example, on a 400.dp screen the available width is 364.dp and the metric cap is about
    // 174.7.dp. Before the metric pill is measured, the top pill may use up to about 189.3.dp.
    // Once the metric pill measures 120.dp, that limit becomes 244.dp.
    val availableWidth = (LocalConfiguration.current.screenWidthDp.dp - 36.dp).coerceAtLeast(0.dp)
    val metricPillMaxWidth = availableWidth * 0.48f
    val metricPillWidth = with(LocalDensity.current) { metricPillWidthPx.toDp() }
    val topPillMaxWidth = (
      availableWidth - if (metricPillWidthPx > 0) minOf(metricPillWidth, metricPillMaxWidth) else metricPillMaxWidth
    ).coerceAtLeast(0.dp)
    PtlsMapTopPill(
      pillLabel,
      pillTitle,
      onBack,
      Modifier
        .align(Alignment.TopStart)
        .statusBarsPadding()
        .padding(start = 14.dp, top = 18.dp)
        .widthIn(max = topPillMaxWidth),
    )
    if (loaded != null) {
      val visibleRoute = readyNicheRoute(loaded.nicheItems, selectedNicheRouteId)
      val visibleLine = mapGameVisibleLine(loaded, activeMode, visibleRoute)
      val screenHeight = LocalConfiguration.current.screenHeightDp.dp
      val sheetHeight = with(density) { peekExtent.toDp() }
      // The rail sits at its default top unless the sheet would overlap it. In that case it moves
      // up to 12.dp above the sheet, but never above 96.dp.
      val railTop = minOf(
        RAIL_DEFAULT_TOP,
        (screenHeight - sheetHeight - 12.dp - RAIL_HEIGHT).coerceAtLeast(96.dp),
      )
      // The tool rail is shown only for online data.
      if (!loaded.fromOfflinePackage) {
        DayMapToolRail(
          railToggleOn,
          followingLocation,
          {
            // The locate button works in three states. Without permission it shows the primer.
            // While following, it stops following and fits the camera to the visible line, with a
            // new token; if the line is empty the request becomes null. Otherwise it locates once
            // and starts following.
            if (!locationEnabled) {
              showLocationPrimer = true
            } else if (followingLocation) {
              followingLocation = false
              cameraRequest = visibleLine.takeIf { it.isNotEmpty() }?.let { line ->
                MapCameraRequest(
                  (cameraRequest?.token ?: 0L) + 1L,
                  bounds = LatLngBounds.Builder().apply { line.forEach { include(LatLng(it[0], it[1])) } }.build(),
                )
              }
            } else {
              locateNonce += 1L
              followingLocation = true
            }
          },
          { railToggleOn = !railToggleOn },
          onMapTools,
          Modifier
            .align(Alignment.TopEnd)
            .statusBarsPadding()
            .padding(top = railTop, end = 12.dp),
        )
      }
      // The banner appears for offline packages or lost network. Its text depends on which of the
      // two conditions holds.
      if (loaded.fromOfflinePackage || !networkAvailable) {
        Text(
          text = if (!loaded.fromOfflinePackage) {
            "\u6ca1\u6709\u7f51\u7edc \u00b7 \u5df2\u52a0\u8f7d\u7684\u8def\u7ebf\u4ecd\u53ef\u67e5\u770b"
          } else if (networkAvailable) {
            "\u7f51\u7edc\u4e0d\u7a33\u5b9a \u00b7 \u79bb\u7ebf\u7ebf\u8def\u56fe\u4e0d\u542b\u5730\u56fe\u80cc\u666f"
          } else {
            "\u6ca1\u6709\u7f51\u7edc \u00b7 \u79bb\u7ebf\u7ebf\u8def\u56fe\u4e0d\u542b\u5730\u56fe\u80cc\u666f"
          },
          modifier = Modifier
            .align(Alignment.TopCenter)
            .statusBarsPadding()
            .padding(top = 128.dp)
            .background(PtlsColors.brandPanel, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
          color = PtlsColors.inverseText,
          fontSize = 12.sp,
        )
      }
      val payload = loaded.payload
      // Not null here, because it is derived from loaded, which is non-null in this branch.
      // Changing mode clears the picker, sheet, niche route and view-model day.
      MapGameModeSelector(
        modePresentation!!,
        activeMode,
        { nextMode ->
          mode = nextMode
          recommendedSheetOpen = false
          sheetExpanded = false
          selectedNicheRouteId = null
          viewModel.clearRecommendedDay()
        },
        Modifier
          .align(Alignment.TopCenter)
          .statusBarsPadding()
          .padding(top = 82.dp),
      )
      if (activeMode == MapGameMode.RECOMMENDED) {
        val selectedDay = loaded.selectedDay
        val selectedDayPayload = loaded.selectedDayPayload
        // Titled by the selected day when there is one, otherwise by the overview's POI count.
        val metricTitle = selectedDay?.let { "\u7b2c ${it.dayIndex} $unitLabel" }
          ?: "${payload.poiPoints.size} \u4e2a\u70b9\u4f4d"
        // Loading text takes priority. Otherwise the non-blank parts of mileage and duration are
        // joined. For example, a blank mileage with "3h" gives "3h", and if both are blank a fixed
        // fallback is used.
        val metricValue = when {
          loaded.dayLoading -> "\u6b63\u5728\u52a0\u8f7d\u5f53\u5929\u8def\u7ebf"
          selectedDay != null -> listOf(selectedDay.mileageText, selectedDay.drivingDurationText)
            .filter { it.isNotBlank() }
            .joinToString(" \u00b7 ")
            .ifBlank { "\u5f53\u5929\u8def\u7ebf" }
          else -> "\u603b\u89c8\u4e0d\u53ef\u4e00\u952e\u5bfc\u822a"
        }
        PtlsMapMetricPill(
          metricTitle,
          metricValue,
          Modifier
            .align(Alignment.TopEnd)
            .statusBarsPadding()
            .padding(top = 18.dp, end = 14.dp)
            .widthIn(max = metricPillMaxWidth)
            .onSizeChanged { metricPillWidthPx = it.width },
        )
        // The side navigation pill is shown only while the sheet is collapsed and the day can be
        // navigated. Its label and enabled state come from network, offline and access status.
        if (!sheetExpanded && MapGameNavigationPolicy.canNavigate(selectedDay, selectedDayPayload)) {
          val copy = MapGameNavigationPolicy.navigationCopy(networkAvailable, loaded.fromOfflinePackage, hasFullAccess)
          PtlsMapActionPill(
            copy.label,
            ::openNavigation,
            copy.enabled,
            Modifier
              .align(Alignment.CenterEnd)
              .padding(end = MAP_FLOATING_PILL_END_MARGIN)
              .onSizeChanged { actionPillWidthPx = it.width },
          )
        }
        // Same condition as pickPillVisible for recommended mode. The pill floats 15.dp above the
        // measured sheet.
        if (selectedDay == null && loaded.recommendedDays.isNotEmpty() && !sheetExpanded) {
          PtlsMapActionPill(
            JourneyCopy.overviewPickTitle(unitLabel == "\u6761"),
            {
              recommendedSheetOpen = true
              sheetExpanded = true
            },
            modifier = Modifier
              .align(Alignment.BottomEnd)
              .padding(
                end = MAP_FLOATING_PILL_END_MARGIN,
                bottom = with(LocalDensity.current) { peekExtent.toDp() } + 15.dp,
              ),
            subtitle = JourneyCopy.overviewPickHint(unitLabel == "\u6761"),
          )
        }
        // Shared by both sheets, so whichever one is showing reports its height into peekExtent.
        val sheetModifier = Modifier
          .align(Alignment.BottomCenter)
          .onSizeChanged { peekExtent = it.height }
        if (recommendedSheetOpen) {
          // The three callbacks each close the picker. The first only closes it, the second also
          // returns to the overview, and the third loads the chosen day in the view model.
          MapGameRecommendedSheet(
            loaded.recommendedDays,
            selectedDay,
            true,
            loaded.dayLoading,
            loaded.dayMessage ?: loaded.nicheMessage,
            { _ ->
              recommendedSheetOpen = false
              sheetExpanded = false
            },
            {
              recommendedSheetOpen = false
              sheetExpanded = false
              viewModel.clearRecommendedDay()
            },
            { day ->
              recommendedSheetOpen = false
              sheetExpanded = false
              viewModel.selectRecommendedDay(guideId, mainJourneyId, day)
            },
            sheetModifier,
            loaded.overviewDaySegments.isNotEmpty(),
            unitLabel,
          )
        } else {
          // The drawer key is per day, or per guide while in the overview.
          val drawerId = selectedDay?.id ?: "overview:$guideId"
          val drawerTitle = selectedDay?.let {
            "\u7b2c ${it.dayIndex} $unitLabel \u00b7 ${it.title}"
          } ?: "\u63a8\u8350\u73a9\u6cd5 \u00b7 \u603b\u89c8"
          val drawerSubtitle = mapGameDaySheetSubtitle(loaded.dayLoading, selectedDay, unitLabel == "\u6761")
          // A selected day whose payload has not arrived shows an empty list instead of the
          // overview points.
          val drawerPoints = if (selectedDay != null) {
            selectedDayPayload?.poiPoints ?: emptyList()
          } else {
            payload.poiPoints
          }
          // The first action always reopens the day picker expanded, with copy that depends on
          // whether a day is chosen. The back-to-overview action exists only while a day is
          // selected.
          val drawerActions = buildList<Pair<String, () -> Unit>> {
            add(
              (if (selectedDay == null) "\u9009\u62e9\u4e00" else "\u6362\u4e00") + unitLabel to {
                recommendedSheetOpen = true
                sheetExpanded = true
              },
            )
            if (selectedDay != null) {
              add(
                "\u8fd4\u56de\u603b\u89c8" to {
                  viewModel.clearRecommendedDay()
                  sheetExpanded = false
                },
              )
            }
          }
          val drawerLoading = loaded.dayLoading || loaded.poiRetrying
          // Day errors are shown for a selected day. POI-loading errors are shown in the overview.
          val drawerMessage = if (selectedDay != null) loaded.dayMessage else loaded.poiMessage
          val drawerNavigation = if (MapGameNavigationPolicy.canNavigate(selectedDay, selectedDayPayload)) {
            val copy = MapGameNavigationPolicy.navigationCopy(networkAvailable, loaded.fromOfflinePackage, hasFullAccess)
            MapGameDrawerNavigation(copy.label, copy.enabled, ::openNavigation)
          } else {
            null
          }
          MapGamePoiDrawer(
            drawerId,
            drawerTitle,
            drawerSubtitle,
            drawerPoints,
            sheetExpanded,
            { sheetExpanded = it },
            onDrawerPoiClick,
            drawerActions,
            sheetModifier,
            drawerLoading,
            drawerMessage,
            onPoiClick,
            {
              // Retrying a day whose payload is missing selects that day again, so it reloads. Any
              // other retry reloads only the POI points.
              if (selectedDayPayload == null && selectedDay != null) {
                viewModel.selectRecommendedDay(guideId, mainJourneyId, selectedDay)
              } else {
                viewModel.retryPoiPoints(guideId)
              }
            },
            drawerNavigation,
          )
        }
      } else {
        val selectedRoute = readyNicheRoute(loaded.nicheItems, selectedNicheRouteId)
        if (selectedRoute != null) {
          PtlsMapMetricPill(
            selectedRoute.title,
            selectedRoute.summary.ifBlank { "\u5177\u4f53\u7ebf\u8def" },
            Modifier
              .align(Alignment.TopEnd)
              .statusBarsPadding()
              .padding(top = 18.dp, end = 14.dp)
              .widthIn(max = metricPillMaxWidth)
              .onSizeChanged { metricPillWidthPx = it.width },
          )
          // Navigation is enabled only when the network/access copy allows it and the route itself
          // can be navigated.
          val copy = MapGameNavigationPolicy.navigationCopy(networkAvailable, loaded.fromOfflinePackage, hasFullAccess)
          if (!sheetExpanded) {
            PtlsMapActionPill(
              copy.label,
              ::openNavigation,
              copy.enabled && MapGameNavigationPolicy.canNavigate(selectedRoute),
              Modifier
                .align(Alignment.CenterEnd)
                .padding(end = MAP_FLOATING_PILL_END_MARGIN)
                .onSizeChanged { actionPillWidthPx = it.width },
            )
          }
          // The error text is set only when this route's item is flagged as having failed POI
          // loading.
          val failedItem = loaded.nicheItems
            .firstOrNull { it.id == selectedRoute.id }
            ?.takeIf { it.poiFailed }
          MapGamePoiDrawer(
            "niche:${selectedRoute.id}",
            selectedRoute.title,
            selectedRoute.summary,
            selectedRoute.poiPoints,
            sheetExpanded,
            { sheetExpanded = it },
            onDrawerPoiClick,
            listOf(
              "\u73a9\u6cd5\u5217\u8868" to {
                // Clearing the route and expanding the sheet brings up the niche picker already
                // open.
                selectedNicheRouteId = null
                sheetExpanded = true
              },
            ),
            Modifier
              .align(Alignment.BottomCenter)
              .onSizeChanged { peekExtent = it.height },
            loaded.poiRetrying,
            if (failedItem != null) {
              "\u6e38\u73a9\u70b9\u6ca1\u52a0\u8f7d\u51fa\u6765\uff0c\u8bf7\u91cd\u8bd5"
            } else {
              null
            },
            onPoiClick,
            { viewModel.retryNicheRoutes(guideId, listOf(selectedRoute.id)) },
            MapGameDrawerNavigation(
              copy.label,
              copy.enabled && MapGameNavigationPolicy.canNavigate(selectedRoute),
              ::openNavigation,
            ),
          )
        } else {
          // Shown only when there are items to pick and the picker is collapsed.
          if (loaded.nicheItems.isNotEmpty() && !sheetExpanded) {
            PtlsMapActionPill(
              JourneyCopy.overviewPickTitle(true),
              { sheetExpanded = true },
              modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(
                  end = MAP_FLOATING_PILL_END_MARGIN,
                  bottom = with(LocalDensity.current) { peekExtent.toDp() } + 15.dp,
                ),
              subtitle = JourneyCopy.overviewPickHint(true),
            )
          }
          // Non-null here, because the earlier !! smart-casts this local val. Picking an item
          // selects it and collapses the sheet. Retry reloads the ids that the sheet passes back.
          NicheRoutePickerSheet(
            loaded.nicheItems,
            modePresentation.singleModeTitle ?: "\u5c0f\u4f17\u73a9\u6cd5 \u00b7 \u603b\u89c8",
            sheetExpanded,
            { sheetExpanded = it },
            { item ->
              selectedNicheRouteId = item.id
              sheetExpanded = false
            },
            { viewModel.retryNicheRoutes(guideId, it) },
            Modifier
              .align(Alignment.BottomCenter)
              .onSizeChanged { peekExtent = it.height },
            loaded.nicheMessage,
          )
        }
      }
    }
    if (showLocationPrimer) {
      // Confirming asks for both fine and coarse location. Dismissing records a denial, just as a
      // refused system prompt does.
      LocationPermissionPrimer(
        {
          showLocationPrimer = false
          permissionLauncher.launch(
            arrayOf(
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
          )
        },
        {
          LocationPermissionPrimerStore.recordResult(context, false)
          showLocationPrimer = false
        },
        locationPrimerMapBenefits,
      )
    }
    if (accessRefreshing) {
      // Covers the whole screen while offline access is being rechecked, so stale content is
      // neither visible nor interactive.
      Box(
        modifier = Modifier
          .fillMaxSize()
          .background(PtlsColors.pageBackground)
          // Swallows touches on the map while offline access is rechecked.
          .pointerInput(Unit) {
            // The loop consumes every pointer event for as long as the overlay stays composed.
            awaitPointerEventScope {
              while (true) {
                awaitPointerEvent().changes.forEach { it.consume() }
              }
            }
          },
        contentAlignment = Alignment.Center,
      ) {
        CircularProgressIndicator(color = PtlsColors.brandGreen)
      }
    }
  }
  // Copied into a local val so the null check smart-casts for the lambdas below.
  val shownTarget = navigationTarget
  if (showNavigation && shownTarget != null && !accessRefreshing) {
    // Keying by scope id gives each target a fresh composition and its own saved state. Returning
    // to the same scope restores that state.
    key(shownTarget.scopeId) {
      // Navigation runs offline when the network is lost or the data came from an offline package.
      val offlineNavigation = !networkAvailable || (loaded != null && loaded.fromOfflinePackage)
      stateHolder.SaveableStateProvider(shownTarget.scopeId) {
        MapGameNavigation(
          target = shownTarget,
          offline = offlineNavigation,
          hasFullAccess = hasFullAccess,
          onPoiClick = onPoiClick,
          onClose = { showNavigation = false },
          onMessage = { message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() },
        )
      }
    }
  }
  // Null until data is loaded, so no focus is cleared during loading.
  val focusScopeKey = loaded?.let { "$activeMode|${it.selectedDay?.id}|$selectedNicheRouteId" }
  LaunchedEffect(focusScopeKey) {
    if (focusScopeKey == null) return@LaunchedEffect
    // Whether a scope change clears focus is decided by shouldClearFocusOnScopeChange. The new
    // scope is always recorded afterwards.
    if (shouldClearFocusOnScopeChange(focusScope, focusScopeKey)) {
      focusedPoiId = null
    }
    focusScope = focusScopeKey
  }
  (state as? UiState.Loaded)?.nicheMessage?.let { message ->
    LaunchedEffect(message) {
      // Keyed on the message, so each distinct niche message is toasted once and recomposition
      // does not repeat it.
      Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
  }
  (state as? UiState.Loaded)?.poiMessage?.let { message ->
    LaunchedEffect(message) {
      // Same once-per-distinct-message behaviour for POI messages.
      Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
  }
}
