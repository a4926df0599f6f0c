/*
 * Shows the map for one day, or one "play", of a journey. JourneyDayMapScreen applies a font
 * scale, gets the switcher and elevation view models, and hands everything to
 * JourneyDayMapScreenContent. The content derives an access policy for the selected day, masks the
 * map state with it, and reads four view models. It lays out the map body, the top pills and
 * banners, the tool rail, the locked rail, the POI panel and the sheets and dialogs.
 * LaunchedEffects keyed on the selected day and the policy reload map, metrics and elevation, so
 * changing `day` reloads everything. Top-level pure functions build the copy, safe-area heights
 * and connectivity policy, and need no composition.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.talvedor.lushu.android.core.config.DisplayPreferenceStore
import com.talvedor.lushu.android.core.map.AMapBootstrap
import com.talvedor.lushu.android.core.map.AmapNavigator
import com.talvedor.lushu.android.core.map.DayMapPoiBudget
import com.talvedor.lushu.android.core.map.MapAnnotation
import com.talvedor.lushu.android.core.map.MapCameraMemory
import com.talvedor.lushu.android.core.map.MapCameraRequest
import com.talvedor.lushu.android.core.map.MapFocusRequest
import com.talvedor.lushu.android.core.map.MapSafeAreaInsets
import com.talvedor.lushu.android.core.map.OfficialLineStyle
import com.talvedor.lushu.android.core.map.OfflineJourneyMap
import com.talvedor.lushu.android.core.map.OfflineJourneyViewportMemory
import com.talvedor.lushu.android.core.map.PoiBudgetCandidate
import com.talvedor.lushu.android.core.map.PoiVisualSpec
import com.talvedor.lushu.android.core.map.RouteMapContainer
import com.talvedor.lushu.android.core.map.devicePhotoBudget
import com.talvedor.lushu.android.core.map.devicePoiLabelBudget
import com.talvedor.lushu.android.core.map.rememberMapCameraMemory
import com.talvedor.lushu.android.core.map.rememberOfflineJourneyViewport
import com.talvedor.lushu.android.core.network.NativeJourneyMetrics
import com.talvedor.lushu.android.core.network.rememberNetworkAvailable
import com.talvedor.lushu.android.features.offline.OfflineVisibleAccessTicker
import com.talvedor.lushu.android.features.routedetail.JourneyCopy
import com.talvedor.lushu.android.features.routedetail.access.JourneyDayKey
import com.talvedor.lushu.android.features.routedetail.access.RouteAccessState
import com.talvedor.lushu.android.features.routedetail.access.RouteMapAccessPolicy
import com.talvedor.lushu.android.features.routedetail.elevation.DayMapElevationCard
import com.talvedor.lushu.android.features.routedetail.elevation.DayMapElevationPresentation
import com.talvedor.lushu.android.features.routedetail.elevation.ELEVATION_SCRUB_READY
import com.talvedor.lushu.android.features.routedetail.elevation.ElevationProfileChart
import com.talvedor.lushu.android.features.routedetail.elevation.RouteElevationPoint
import com.talvedor.lushu.android.features.routedetail.elevation.RouteElevationSelection
import com.talvedor.lushu.android.features.routedetail.elevation.RouteElevationViewModel
import com.talvedor.lushu.android.features.routedetail.elevation.dayMapElevationPresentation
import com.talvedor.lushu.android.features.routedetail.elevation.elevationStatsRowText
import com.talvedor.lushu.android.features.routedetail.formatMetricDistanceMeters
import com.talvedor.lushu.android.features.routedetail.journeyUnit
import com.talvedor.lushu.android.ui.components.LocationPermissionPrimer
import com.talvedor.lushu.android.ui.components.LocationPermissionPrimerStore
import com.talvedor.lushu.android.ui.components.OfflineEmptyState
import com.talvedor.lushu.android.ui.components.PtlsDrawerToggle
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsMapActionPill
import com.talvedor.lushu.android.ui.components.PtlsMapMetricPill
import com.talvedor.lushu.android.ui.components.PtlsPrimaryButton
import com.talvedor.lushu.android.ui.components.locationPrimerMapBenefits
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes
import java.util.Locale
import kotlin.math.roundToInt

private const val GUIDE_ANCHOR_DAY_SWITCHER = "journey-day-switcher"
private const val GUIDE_ANCHOR_NAV_ACTION = "journey-nav-action"
private const val GUIDE_ANCHOR_POI_PANEL = "journey-poi-panel"

/**
 * Used in two places: as the disabled navigation label when the route cannot be prepared without
 * network, and as the toast when an offline navigation tap is refused.
 */
const val MAP_NAVIGATION_OFFLINE_HINT = "没有网络，暂时不能导航"
const val OFFLINE_BASEMAP_UNAVAILABLE_HINT = "没有网络，地图背景无法显示"
/**
 * Passed as offlineReadingApproved to journeyConnectivityPolicy. While it stays false, the
 * offline-package banners use the short messages and never the ones that count downloaded POIs.
 */
const val OFFLINE_READING_READY = false

/**
 * Used both as the spacing of the top column and by locationBannerStackHeight, so the measured
 * stack height and the drawn gap stay equal.
 */
private val LOCATION_BANNER_GAP = 8.dp
/**
 * Serves the bottom column's spacing and lockedRailStackHeight in the same way.
 */
private val LOCKED_RAIL_GAP = 8.dp

/**
 * Fallback pill copy when neither daily metrics nor a header mileage are available. When POIs
 * cannot be loaded, the count is hidden behind a preview title. For example, poiCount 5 with
 * canLoadPOI true gives "5 个游玩点" over "当天路线".
 */
fun journeyDayMapMetricCopy(
    poiCount: Int,
    canLoadPOI: Boolean,
): JourneyDayMapMetricCopy =
    if (canLoadPOI) {
        JourneyDayMapMetricCopy("$poiCount 个游玩点", "当天路线")
    } else {
        JourneyDayMapMetricCopy("路线预览", "游玩点解锁后查看")
    }

/**
 * The POI count is always shown. The distance appears only when metrics.available is true and
 * distanceMeters is non-null; otherwise the subtitle is the not-loaded text. Formatting goes
 * through formatMetricDistanceMeters with "km" appended.
 */
fun journeyDayMetricsCopy(metrics: NativeJourneyMetrics): JourneyDayMapMetricCopy =
    JourneyDayMapMetricCopy(
        "今日 ${metrics.poiCount} 个游玩点",
        metrics.distanceMeters
            ?.takeIf { metrics.available }
            ?.let { "${formatMetricDistanceMeters(it)}km" }
            ?: "里程没加载出来",
    )

/**
 * Builds header copy from the route arguments. A blank mileage after trimming returns the fallback
 * unchanged. Otherwise the subtitle joins the trimmed duration and an "N 个点" part, present only
 * for counts above zero, with " · ", dropping blank parts. If both parts are blank, the subtitle
 * is the fallback's. Example: " 86km ", "2小时", 0 gives title "86km" and subtitle "2小时"; with 4
 * POIs the subtitle becomes "2小时 · 4 个点".
 */
fun journeyDayHeaderMetricCopy(
    mileageText: String,
    drivingDurationText: String,
    poiCount: Int,
    fallback: JourneyDayMapMetricCopy,
): JourneyDayMapMetricCopy {
    val normalizedMileage = mileageText.trim()
    if (normalizedMileage.isBlank()) return fallback
    val remainingParts =
        listOf(
            drivingDurationText.trim(),
            poiCount.takeIf { it > 0 }?.let { "$it 个点" }.orEmpty(),
        ).filter { it.isNotBlank() }
    return JourneyDayMapMetricCopy(
        normalizedMileage,
        remainingParts.joinToString(" · ").ifBlank { fallback.subtitle },
    )
}

/**
 * An enabled action always reads as the generic start label, whatever playUnit chose. A disabled
 * one shows its reason text instead.
 */
fun journeyPoiPanelNavLabel(copy: JourneyDayNavigationActionCopy): String =
    if (copy.enabled) {
        "开始导航"
    } else {
        copy.label
    }

/**
 * Only the unit "条" selects the play wording; any other unit, including "天", gets the day wording.
 * dayIndex is inserted as given.
 */
fun journeyDaySwitchGuideCopy(
    dayIndex: Int,
    unit: String,
): JourneyDaySwitchGuideCopy =
    if (unit == "条") {
        JourneyDaySwitchGuideCopy(
            "切换查看每条玩法",
            "点顶部的“第 $dayIndex 条”，展开玩法列表，切换查看其他玩法。",
        )
    } else {
        JourneyDaySwitchGuideCopy(
            "切换查看每一天",
            "点顶部的“第 $dayIndex 天”，展开天数列表，切换查看其他天。",
        )
    }

/**
 * The branches are checked in order, so the first failing condition decides the label. No day
 * access disables navigation outright. The default arguments describe an online, signed-in caller.
 * For example, hasDayAccess true, isSignedIn false, offlineMode false, canPrepareNavigation true
 * and hasRoute true gives ("登录后可导航", true). The button stays tappable, and the screen routes that
 * tap to onUnlock.
 */
fun journeyDayNavigationActionCopy(
    hasDayAccess: Boolean,
    canPrepareNavigation: Boolean,
    isLoading: Boolean,
    hasRoute: Boolean,
    playUnit: Boolean = false,
    networkAvailable: Boolean = true,
    offlineMode: Boolean = false,
    isSignedIn: Boolean = true,
): JourneyDayNavigationActionCopy =
    when {
        !hasDayAccess -> JourneyDayNavigationActionCopy("解锁后可导航", false)
        // For signed-out users the label asks for login, but the action is enabled when not in
        // offline mode and a route can be prepared.
        !isSignedIn ->
            JourneyDayNavigationActionCopy(
                "登录后可导航",
                !offlineMode && canPrepareNavigation && hasRoute,
            )
        // Picks the offline hint only when networkAvailable is false; otherwise it reports that
        // preparation needs network.
        !canPrepareNavigation ->
            JourneyDayNavigationActionCopy(
                if (!networkAvailable) MAP_NAVIGATION_OFFLINE_HINT else "导航需联网准备",
                false,
            )
        // While loading, the action is disabled. Once loaded, it is enabled only when the day has
        // a route.
        isLoading -> JourneyDayNavigationActionCopy("准备导航中", false)
        else -> JourneyDayNavigationActionCopy(JourneyCopy.startNavigationLabel(playUnit), hasRoute)
    }

/**
 * 日程 / 玩法路线地图：按大字号设置调整字体缩放后展示当天地图内容。The parameters are the ones the
 * scheduleMap route carries; [dayIndex] is the day the map opens on, and the day switcher can move
 * to another unlocked day of the same journey type.
 */
@Composable
fun JourneyDayMapScreen(
    guideId: Int,
    nativeRouteId: Int,
    mainJourneyId: String?,
    journeyId: String,
    dateId: String?,
    dayIndex: Int,
    dayTitle: String,
    mileageText: String,
    drivingDurationText: String,
    journeyType: Int,
    isUserLoggedIn: Boolean,
    hasAnyRouteDayAccess: Boolean,
    isDayUnlocked: Boolean,
    lockedDayIndices: List<Int>,
    firstDayFullPreview: Boolean,
    totalCount: Int,
    mapViewModel: JourneyDayMapViewModel,
    metricsViewModel: JourneyDayMetricsViewModel,
    onBack: () -> Unit,
    onNavigateToPoiDetail: (String) -> Unit,
    onNavigateToMemberships: () -> Unit,
    onOpenRoadCondition: () -> Unit = {},
    holdLongPressAction: Boolean = false,
) {
    // Combines the large-text preference with the system font scale through
    // journeyMapEffectiveFontScale. The subtree below is recomposed under a Density carrying that
    // scale.
    val density = LocalDensity.current
    val effectiveFontScale =
        journeyMapEffectiveFontScale(DisplayPreferenceStore.rememberLargeTextEnabled(), density.fontScale)
    // A separate switcher view model per day index, journey type and preview state.
    val switcherKey = "schedule-days-$dayIndex-$journeyType-$firstDayFullPreview"
    // Throws IllegalStateException with this message when no ViewModelStoreOwner is provided. Both
    // view models below are scoped to this owner by string key.
    val owner =
        checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
    // Because the key includes the day index, journey type and preview flag, each combination gets
    // its own switcher view model in the owner's store.
    val switcherViewModel: JourneyDaySwitcherViewModel =
        androidx.lifecycle.viewmodel.compose.viewModel(
            viewModelStoreOwner = owner,
            key = switcherKey,
        )
    // Keyed only by nativeRouteId, so every day of one route shares one elevation view model and
    // selects its day through ensureSelection.
    val elevationViewModel: RouteElevationViewModel = viewModel(viewModelStoreOwner = owner, key = "schedule-elevation-$nativeRouteId")
    // The day the screen opens on. locked is the inverse of isDayUnlocked. Later the content
    // compares `day` with this value to decide whether the route's mileageText still belongs to
    // the shown day.
    val initialDay = JourneyDaySwitchDay(dayIndex, journeyId, dateId, dayTitle, null, null, drivingDurationText, !isDayUnlocked)
    // Keeps the device density and swaps only the font scale, so all sp text inside the content
    // follows effectiveFontScale. largeText is true from 1.2 upwards.
    CompositionLocalProvider(LocalDensity provides Density(density.density, effectiveFontScale)) {
        // Arguments are positional. holdLongPressAction is passed on as playUnit and, with
        // journeyType, chooses the unit text through journeyUnit.
        JourneyDayMapScreenContent(
            guideId, nativeRouteId, mainJourneyId, initialDay, mileageText, journeyType, isUserLoggedIn,
            hasAnyRouteDayAccess, lockedDayIndices, firstDayFullPreview, totalCount, mapViewModel, metricsViewModel,
            switcherViewModel, elevationViewModel, onBack, onNavigateToPoiDetail, onNavigateToMemberships,
            onOpenRoadCondition, effectiveFontScale >= 1.2f, holdLongPressAction, journeyUnit(holdLongPressAction, journeyType),
        )
    }
}

/**
 * The day map: the map body with the day's line and POIs, the day switcher and metric pills on
 * top, the tool rail, banners for location and connectivity, the locked-days rail, and the POI
 * panel with the navigation action, its mode sheet and POI pick sheet, and the elevation card.
 */
@Composable
private fun JourneyDayMapScreenContent(
    guideId: Int,
    nativeRouteId: Int,
    mainJourneyId: String?,
    initialDay: JourneyDaySwitchDay,
    initialMileageText: String,
    journeyType: Int,
    isSignedIn: Boolean,
    hasAnyRouteDayAccess: Boolean,
    lockedDayIndices: List<Int>,
    firstDayFullPreview: Boolean,
    totalCount: Int,
    viewModel: JourneyDayMapViewModel,
    dailyMetricsViewModel: JourneyDayMetricsViewModel,
    switcherViewModel: JourneyDaySwitcherViewModel,
    elevationViewModel: RouteElevationViewModel,
    onBack: () -> Unit,
    onPoiClick: (String) -> Unit,
    onUnlock: () -> Unit,
    onReport: () -> Unit,
    largeText: Boolean,
    playUnit: Boolean,
    unit: String,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val networkAvailable = rememberNetworkAvailable()
    val palette = journeyMapPalette(PtlsColors.isDarkTheme())
    // The selected day. It starts at initialDay and changes only through onSelectDay. It is held
    // in plain remember, so it returns to initialDay if the activity is recreated.
    var day by remember { mutableStateOf(initialDay) }
    val days = switcherViewModel.days.collectAsState()
    // A journey-wide access state when any day of the route is accessible; otherwise a preview
    // state for the current sign-in status.
    val access = if (hasAnyRouteDayAccess) RouteAccessState.journeyAccess(isSignedIn = isSignedIn) else RouteAccessState.preview(isSignedIn, false)
    // Recomputed on every composition from the selected day. The day counts as unlocked when it is
    // not locked. The policy is a key of the loading effects below.
    val policy = RouteMapAccessPolicy.forDay(JourneyDayKey(day.dayIndex, day.dateId, journeyType, !day.locked, firstDayFullPreview), access)
    val rawState by viewModel.uiState.collectAsState()
    // Without day access the view model's state is replaced by Locked with the policy message.
    // Even data the view model already holds is then not drawn for a locked day.
    val state = journeyDayVisibleMapState(rawState, policy)
    val accessRefreshing by viewModel.offlineAccessRefreshing.collectAsState()
    val navigationAction by viewModel.navigationAction.collectAsState()
    val metricsState by dailyMetricsViewModel.uiState.collectAsState()
    val elevationState by elevationViewModel.uiState.collectAsState()
    val loaded = state as? JourneyDayMapViewModel.UiState.Loaded
    val payload = loaded?.payload
    val fromOfflinePackage = loaded?.fromOfflinePackage == true
    // Only POIs accepted by supportedJourneyPois are used anywhere on the screen. Without a loaded
    // payload the list is empty.
    val pois = payload?.let { supportedJourneyPois(it.poiPoints) }.orEmpty()
    // A route needs at least two polyline points. Zero or one point disables route navigation and
    // camera fitting.
    val hasRoute = (payload?.polyline?.size ?: 0) >= 2
    val offline = !networkAvailable || fromOfflinePackage

    // Re-runs the load whenever the guide, day, type, policy or connectivity changes; a restart
    // cancels the previous run. Passing networkAvailable lets a reconnect trigger a fresh load.
    LaunchedEffect(guideId, mainJourneyId, day, journeyType, policy, networkAvailable) {
        viewModel.load(guideId, mainJourneyId, day.journeyId, day.dateId, journeyType, policy, networkAvailable)
    }
    // The switcher's day list reloads when sign-in, locked days or the unit change, but not when
    // the selected day changes.
    LaunchedEffect(guideId, journeyType, isSignedIn, lockedDayIndices, unit) {
        switcherViewModel.load(guideId, journeyType, isSignedIn, lockedDayIndices, unit)
    }
    // Runs on every day or policy change. Metrics get a selection resolved from the day and the
    // access flags. Elevation gets a selection only when journeyId parses as an Int, and an empty
    // list otherwise. Its second argument is true only with full access on a non-preview day.
    LaunchedEffect(nativeRouteId, day, policy) {
        dailyMetricsViewModel.ensureSelection(
            JourneyDayMetricsAccessPolicy.resolve(nativeRouteId, day.journeyId, day.dayIndex, journeyType, isSignedIn, policy.hasFullAccess, firstDayFullPreview),
        )
        val selection = day.journeyId.toIntOrNull()?.let { RouteElevationSelection(nativeRouteId, it, day.dayIndex) }
        elevationViewModel.ensureSelection(listOfNotNull(selection), policy.hasFullAccess && !policy.isPreviewDay)
    }

    // Initial values are read once when first composed. They are refreshed on each resume by
    // observeResume and after a permission result.
    val locationDeniedState = remember { mutableStateOf(LocationPermissionPrimerStore.shouldShowDeniedState(context)) }
    val locationGrantedState = remember { mutableStateOf(mapToolLocationGranted(context)) }
    val primerState = remember { mutableStateOf(false) }
    // Saveable, so a dismissed banner stays dismissed across recreation. It is not keyed on the
    // day, so switching days keeps it dismissed.
    var bannerDismissed by rememberSaveable { mutableStateOf(false) }
    // Keyed on owner, guide and view model, so a change to any of them removes the old observer
    // and registers a new one.
    DisposableEffect(lifecycleOwner, guideId, viewModel) {
        observeResume(lifecycleOwner, context, viewModel, guideId, locationDeniedState, locationGrantedState)
    }
    // Receives whether the content came from an offline package, and a callback that revalidates
    // offline access for this guide.
    OfflineVisibleAccessTicker(guideId, fromOfflinePackage) { viewModel.revalidateOfflineWhileVisible(guideId) }
    // Counts as granted if any requested permission was granted, so coarse location alone is
    // enough. The result is recorded, then both location states are refreshed from it.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        val granted = grants.values.any { it }
        LocationPermissionPrimerStore.recordResult(context, granted)
        setLocationGranted(locationGrantedState, granted)
        setLocationDeniedShown(locationDeniedState, LocationPermissionPrimerStore.shouldShowDeniedState(context))
    }

    // Keyed on day.journeyId, so a new day starts with no selection. An empty string means nothing
    // is selected. The version rises with each new selection so the map sees a new focus request.
    val selectedPoiIdState = rememberSaveable(day.journeyId) { mutableStateOf("") }
    val selectionVersionState = rememberSaveable(day.journeyId) { mutableStateOf(0L) }
    val visualSpecVisibleState = remember { mutableStateOf(false) }
    val poiDetailOpenState = remember { mutableStateOf(false) }
    val cameraRequestState = remember { mutableStateOf<MapCameraRequest?>(null) }
    var satellite by rememberSaveable { mutableStateOf(false) }
    var panelExpanded by rememberSaveable { mutableStateOf(false) }
    // Keyed on the day, so the category filter clears when the day changes.
    var filter by remember(day.journeyId) { mutableStateOf<PoiVisualSpec?>(null) }
    var dayListOpen by remember { mutableStateOf(false) }
    val lockedDialogState = remember { mutableStateOf(false) }
    val elevationCardState = remember { mutableStateOf(false) }
    // The scrubbed elevation point also clears on a day change, removing its map annotation.
    val elevationPointState = remember(day.journeyId) { mutableStateOf<RouteElevationPoint?>(null) }
    val navigationModesState = remember { mutableStateOf(false) }
    val pickVisibleState = remember { mutableStateOf(false) }
    val pickIdsState = remember { mutableStateOf<List<String>>(emptyList()) }
    val truncatedState = remember { mutableStateOf<Int?>(null) }
    val includesPoisState = remember { mutableStateOf(false) }
    val extendedState = remember { mutableStateOf(false) }
    // Written by the bottom column's onSizeChanged in pixels. It is converted to dp for the map's
    // bottom safe area, and stays 0 until the first measurement.
    var panelHeightPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    // Both memories are keyed on guide and journey, so each day keeps its own camera and offline
    // viewport.
    val cameraMemory = rememberMapCameraMemory(guideId, day.journeyId)
    val viewportMemory = rememberOfflineJourneyViewport(guideId, day.journeyId)

    // Opens a POI directly, but onPoiPressed refuses with a toast when there is no network and the
    // content is not from an offline package.
    val openPoi: (String) -> Unit = { id -> onPoiPressed(networkAvailable, fromOfflinePackage, onPoiClick, context, id) }
    // Passes through the same offline guard, then onPoiSelected. The first tap on a POI selects
    // and focuses it; a second tap on the same POI opens it.
    val focusPoi: (String) -> Unit = { id ->
        onPoiPressed(networkAvailable, fromOfflinePackage, { onPoiSelected(onPoiClick, selectedPoiIdState, selectionVersionState, visualSpecVisibleState, poiDetailOpenState, it) }, context, id)
    }
    // No focus request while nothing is selected. A new version makes each selection a distinct
    // request.
    val focusRequest = selectedPoiId(selectedPoiIdState).takeIf { it.isNotEmpty() }?.let { MapFocusRequest(it, selectionVersion(selectionVersionState)) }
    // Turns the point scrubbed on the elevation chart into a selected annotation at that
    // coordinate. Example title: 1234.6 m at 12.36 km gives "1235 米 · 12.4 公里".
    val elevationFocus = elevationPoint(elevationPointState)?.let { point ->
        MapAnnotation(journeyElevationFocusTitle(point.elevationM, point.distanceKm), point.lat, point.lng, MapAnnotation.Kind.NORMAL, selected = true)
    }
    // The POI count is null when nothing is loaded, which journeyConnectivityPolicy treats
    // differently from a loaded day with zero POIs.
    val connectivity = journeyConnectivityPolicy(networkAvailable, loaded?.payload?.poiPoints?.size, fromOfflinePackage, OFFLINE_READING_READY)
    // offlineMode is passed as !networkAvailable, so a signed-out user's action is enabled only
    // while online.
    val navCopy = journeyDayNavigationActionCopy(
        policy.hasDayAccess, connectivity.canPrepareNavigation, navigationAction.isLoading, hasRoute, playUnit,
        networkAvailable, !networkAvailable, isSignedIn,
    )
    // A lambda, so the network flag from the latest composition is read when navigation is
    // requested, not when the lambda was created.
    val extendedLimit = { !networkAvailable }
    // Navigates the whole day with no POI ids. Null journey or date ids become empty strings.
    val startRouteNavigation = { startNavigation(viewModel, mainJourneyId.orEmpty(), day.dateId.orEmpty(), extendedLimit, navigationModesState) }
    // Signed-out users go to onUnlock. Offline users without day access get the offline hint; that
    // check also needs sign-in, which the first branch already ensured. Otherwise the mode sheet
    // opens only if some POI has a numeric id; without one the route is prepared directly.
    val onNavigationClick = {
        if (!isSignedIn) {
            onUnlock()
        } else if (!networkAvailable && !offlineNavigationAllowed(policy.hasDayAccess, isSignedIn)) {
            Toast.makeText(context, MAP_NAVIGATION_OFFLINE_HINT, Toast.LENGTH_SHORT).show()
        } else {
            openNavigationModes(pois.any { it.id.toLongOrNull() != null }, startRouteNavigation, navigationModesState)
        }
    }
    // A prepared navigation opens the map app once, then the action is consumed.
    LaunchedEffect(navigationAction) {
        // A prepared action with at least two points launches external navigation once. Any user
        // hint from the launch is toasted. The action is then consumed so this effect does not
        // handle it again.
        val points = navigationAction.points
        if (points != null && points.size >= 2) {
            openGeneratedNavigation(context, points, navigationAction.offline).userHint?.let {
                Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            }
            viewModel.consumeNavigationAction()
        } else if (!navigationAction.isLoading && navigationAction.message != null) {
            Toast.makeText(context, navigationAction.message, Toast.LENGTH_SHORT).show()
            viewModel.consumeNavigationAction()
        }
    }
    // Closes the day list and replaces the day. That restarts the load, metrics and elevation
    // effects and resets the day-keyed states above.
    val onSelectDay: (JourneyDaySwitchDay) -> Unit = { next ->
        dayListOpen = false
        day = next
    }

    Box(Modifier.fillMaxSize().background(palette.background)) {
        // Uses the measured panel height when POIs exist. Otherwise it falls back to fixed
        // estimates from journeyDayBottomSafeArea.
        val bottomSafeArea = journeyDayBottomSafeArea(
            with(density) { panelHeightPx.toDp() }, panelExpanded, lockedDayIndices.isNotEmpty(), pois.isNotEmpty(),
        )
        // The second argument is true when online or when a payload is loaded, so the "nothing
        // loaded" message appears only offline with no data. The map gets the filter-applied POIs.
        // Retry reloads with a final true argument. A map tap clears the selection, and an
        // annotation tap focuses it. The camera follow is off, with a 300 ms duration, and labels
        // are on.
        JourneyMapBody(
            state, networkAvailable || loaded != null, palette, filterJourneyPois(pois, filter), filter,
            MapSafeAreaInsets(top = 142.dp, end = 64.dp, bottom = bottomSafeArea, start = 8.dp),
            { viewModel.load(guideId, mainJourneyId, day.journeyId, day.dateId, journeyType, policy, networkAvailable, true) },
            openPoi, focusRequest, { selectedPoiIdState.value = "" }, { annotation -> annotation.id?.let(focusPoi) },
            false, 300L, true, cameraRequestState.value, cameraMemory, viewportMemory, elevationFocus,
            locationGranted(locationGrantedState), satellite,
        )
        // The top stack: switcher and metric pill first, then the location and connectivity
        // banners, spaced by LOCATION_BANNER_GAP below the status bar.
        Column(
            Modifier.align(Alignment.TopStart).fillMaxWidth().statusBarsPadding().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(LOCATION_BANNER_GAP),
        ) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching is offered when the route reports more than one unit or the loaded
                // list has more than one. Each arrow is enabled only when stepTarget finds a
                // target in that direction.
                val switchDaysNow = switchDays(days)
                JourneyDaySwitcherPill(
                    day.dayIndex, unit, day.title, maxOf(totalCount, switchDaysNow.size) > 1,
                    JourneyDaySwitchMapper.stepTarget(switchDaysNow, day.dayIndex, false) != null,
                    JourneyDaySwitchMapper.stepTarget(switchDaysNow, day.dayIndex, true) != null,
                    onBack, { next -> stepDay(day.dayIndex, onSelectDay, days, next) }, { dayListOpen = true },
                    Modifier.weight(1f, fill = false),
                )
                // Priority: loaded daily metrics first. Then the header copy, built from the day's
                // own mileage or from the route's mileage text only while the day is still
                // initialDay. Then the generic map copy as the fallback inside it.
                val metricCopy = (metricsState as? JourneyDayMetricsViewModel.UiState.Content)?.let { journeyDayMetricsCopy(it.metrics) }
                    ?: journeyDayHeaderMetricCopy(
                        day.mileageText ?: initialMileageText.takeIf { day == initialDay }.orEmpty(), day.durationText.orEmpty(), pois.size,
                        journeyDayMapMetricCopy(pois.size, policy.canLoadPOI),
                    )
                // Tapping toggles the elevation card, and only with full access. The card is drawn
                // inside the POI panel, so it appears only while that panel is shown.
                PtlsMapMetricPill(
                    metricCopy.title, metricCopy.subtitle,
                    Modifier.clickable(enabled = policy.hasFullAccess) { setElevationCardVisible(elevationCardState, !elevationCardVisible(elevationCardState)) },
                )
            }
            // The denied banner is hidden on an offline-package map, after dismissal, and while
            // the POI panel is expanded.
            if (locationDeniedBannerVisible(locationDeniedShown(locationDeniedState), fromOfflinePackage, bannerDismissed, panelExpanded)) {
                LocationDeniedBanner(palette, { setPermissionPrimerVisible(primerState, true) }, { bannerDismissed = true })
            }
            // The basemap hint is non-empty only in the offline-package-while-online case of
            // journeyConnectivityPolicy.
            if (connectivity.showBanner && connectivity.message.isNotBlank()) {
                OfflineJourneyBanner(connectivity.message, palette, connectivity.basemapHint)
            }
        }
        // The first action fits the camera to the route when there is one. Without a route it
        // opens the location primer if permission is missing, and otherwise does nothing.
        DayMapToolRail(
            satellite, hasRoute,
            {
                if (hasRoute && payload != null) {
                    // Polyline entries are [latitude, longitude] pairs. hasRoute guarantees at
                    // least two points, so the bounds can be built.
                    val bounds = LatLngBounds.Builder().apply { payload.polyline.forEach { include(LatLng(it[0], it[1])) } }.build()
                    // The token is the previous one plus 1, or 1 at first, so tapping again with
                    // the same bounds is still a new request to the map.
                    cameraRequestState.value = MapCameraRequest((cameraRequestState.value?.token ?: 0L) + 1L, bounds = bounds)
                } else if (!locationGranted(locationGrantedState)) {
                    setPermissionPrimerVisible(primerState, true)
                }
            },
            { satellite = !satellite },
            onReport,
            Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = RAIL_DEFAULT_TOP, end = 12.dp),
            !locationGranted(locationGrantedState),
        )
        // Everything here is measured together into panelHeightPx, so the map's bottom inset
        // includes the locked rail as well as the panel.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().onSizeChanged { panelHeightPx = it.height },
            verticalArrangement = Arrangement.spacedBy(LOCKED_RAIL_GAP),
        ) {
            // The locked rail appears only when some days are locked and no day of the route is
            // accessible, which is the first-day preview case.
            if (lockedDayIndices.isNotEmpty() && !hasAnyRouteDayAccess) {
                FirstDayPreviewLockedRail(lockedDayIndices, onUnlock, palette.isDark, Modifier.padding(horizontal = 14.dp), unit)
            }
            // Requires a loaded payload and POI permission from the policy. A locked day therefore
            // shows no panel, because its state is masked to Locked.
            if (loaded != null && policy.canLoadPOI) {
                JourneyDayPoiPanel(
                    pois, loaded.payload.polyline, palette, panelExpanded, { panelExpanded = it }, filter, { filter = it }, largeText,
                    journeyPoiPanelNavLabel(navCopy), navCopy.enabled, onNavigationClick, focusPoi, openPoi, loaded.poiMessage,
                ) {
                    // The elevation card fills the panel's extra slot, between the warning and the
                    // POI list.
                    if (elevationCardVisible(elevationCardState)) {
                        ElevationCardContent(
                            day.dayIndex, unit, dayMapElevationPresentation(elevationState), palette, elevationCardState,
                            elevationViewModel, elevationPointState,
                        )
                    }
                }
            }
        }
        // While offline access is refreshing, an opaque overlay covers the whole screen. It
        // consumes every pointer change, so neither the map nor the controls react until the
        // refresh ends.
        if (accessRefreshing) {
            Box(
                Modifier.fillMaxSize().background(palette.background).pointerInput(Unit) {
                    awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } }
                },
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = palette.accent) }
        }
    }

    if (dayListOpen) {
        // Picking a locked day closes the list and opens the unlock dialog instead of switching.
        JourneyDayListSheet(switchDays(days), day.dayIndex, palette, onSelectDay, { dayListOpen = false; setDialogVisible(lockedDialogState, true) }, { dayListOpen = false }, unit)
    }
    if (dialogVisible(lockedDialogState)) {
        // Confirming hides the dialog before calling onUnlock. With no locked days the text falls
        // back to a generic unlock hint.
        AlertDialog(
            onDismissRequest = { setDialogVisible(lockedDialogState, false) },
            confirmButton = { TextButton(onClick = { dismissDialogAndRun(onUnlock, lockedDialogState) }) { Text("去解锁") } },
            dismissButton = { TextButton(onClick = { setDialogVisible(lockedDialogState, false) }) { Text("取消") } },
            text = { Text(firstDayLockedSubtitle(lockedDayIndices, unit) ?: "解锁后可看") },
        )
    }
    if (permissionPrimerVisible(primerState)) {
        // Continuing hides the primer and launches the permission request; deferring hides it and
        // records the deferral.
        LocationPermissionPrimer(
            { requestLocationPermission(permissionLauncher, primerState) },
            { deferLocationPermission(context, primerState) },
            locationPrimerMapBenefits,
        )
    }
    // The sheet needs a payload. Its second argument repeats the numeric-id check used when
    // deciding whether to show the sheet at all.
    if (navigationModesVisible(navigationModesState) && payload != null) {
        NavigationModeSheet(
            palette, pois.any { it.id.toLongOrNull() != null }, "第 ${day.dayIndex} $unit · ${pois.size} 个游玩点", startRouteNavigation,
            { openPoiPickWithoutPois(extendedLimit, navigationModesState, pickIdsState, truncatedState, includesPoisState, extendedState, pickVisibleState) },
            { openPoiPickWithPois(payload, extendedLimit, navigationModesState, pickIdsState, truncatedState, includesPoisState, extendedState, pickVisibleState) },
            { setNavigationModesVisible(navigationModesState, false) },
            !networkAvailable,
        )
    }
    if (poiPickVisible(pickVisibleState) && payload != null) {
        // The pick limit depends on whether the sheet was opened offline (extended) and whether it
        // was opened with the day's POIs preselected.
        JourneyDayPoiSheet(
            palette, payload, poiPickMax(poiPickExtended(extendedState), poiPickIncludesPois(includesPoisState)), pickIdsState,
            context, extendedState, openPoi, pickVisibleState, viewModel, mainJourneyId, day.dateId, extendedLimit,
            includesPoisState, truncatedState,
        )
    }
}

/**
 * The day's POI panel: a header with the navigation action, then a peek row of compact cards
 * while collapsed, or category chips over the numbered list with distances when expanded.
 */
@Composable
private fun JourneyDayPoiPanel(
    pois: List<RoutePoiPoint>,
    polyline: List<DoubleArray>,
    palette: JourneyMapPalette,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    filter: PoiVisualSpec?,
    onFilterChange: (PoiVisualSpec?) -> Unit,
    largeText: Boolean,
    navigationLabel: String,
    navigationEnabled: Boolean,
    onNavigate: () -> Unit,
    onPoiClick: (String) -> Unit,
    onPoiDetail: (String) -> Unit,
    warning: String?,
    extra: @Composable () -> Unit,
) {
    // Distance labels are recomputed only when the POI list or the polyline instance changes.
    val distanceLabels = remember(pois, polyline) { journeyPoiDistanceLabels(pois, polyline) }
    val filters = journeyPoiPickFilters(pois)
    // A filter that is not among the current categories is ignored, so the full list shows and the
    // "all" chip is marked selected.
    val visible = filterJourneyPois(pois, filter?.takeIf { it in filters })
    Column(
        Modifier.fillMaxWidth().background(palette.surface, PtlsShapes.sheet).navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The toggle flips the expanded flag, which the caller keeps in saveable state.
        PtlsDrawerToggle(expanded, { onExpandedChange(!expanded) }, modifier = Modifier.align(Alignment.CenterHorizontally))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("${pois.size} 个游玩点", Modifier.weight(1f), color = palette.bodyText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            PtlsMapActionPill(navigationLabel, onNavigate, navigationEnabled)
        }
        warning?.let { Text(it, color = PtlsColors.warnInk, fontSize = 12.sp) }
        extra()
        // An empty day shows a note in both states instead of a list or a card row.
        if (pois.isEmpty()) {
            Text("当天暂无游玩点", color = palette.secondaryText, fontSize = 12.sp)
        } else if (expanded) {
            // The chip row appears only when journeyPoiPickFilters returns at least one category.
            // A chip counts as selected by equality with the raw filter.
            if (filters.isNotEmpty()) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    JourneyPoiAllFilterChip(filter?.takeIf { it in filters } == null, palette) { onFilterChange(null) }
                    filters.forEach { spec -> JourneyPoiFilterChip(spec, filter == spec, palette) { onFilterChange(spec) } }
                }
            }
            // Expanded: the list receives both the filtered list and the full list, is keyed by
            // POI id, caps its height at 320 dp, and opens POI detail on tap.
            val item = JourneyPoiListItem(visible, pois, palette, distanceLabels, onPoiDetail)
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(visible.size, PoiListItemKey({ it.id }, visible), PoiListItemContentType(PoiListNullContentType, visible)) { item(this, it) }
            }
        } else {
            // Collapsed: the card row always shows every POI, ignoring the filter. A tap goes to
            // onPoiClick, which on this screen focuses before opening.
            val item = JourneyPoiCompactItem(pois, pois, palette, largeText, distanceLabels, onPoiClick)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(pois.size, PoiCompactCardKey({ it.id }, pois), PoiCompactCardContentType(PoiCompactNullContentType, pois)) { item(this, it) }
            }
        }
    }
}

/**
 * The accessor pairs below only read or write a Compose state's value. A read during composition
 * subscribes that scope, and a write from a callback triggers recomposition.
 */
private fun locationDeniedShown(state: MutableState<Boolean>): Boolean = state.value

private fun setLocationDeniedShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun navigationModesVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setNavigationModesVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Shows the navigation mode chooser, or navigates directly when there is nothing to choose.
private fun openNavigationModes(showModes: Boolean, onNavigate: () -> Unit, state: MutableState<Boolean>) {
    if (!showModes) {
        // With no POI to choose from, this navigates at once and leaves the sheet hidden.
        onNavigate(); return
    }
    setNavigationModesVisible(state, true)
}

private fun poiPickVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setPoiPickVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedPoiIds(state: MutableState<List<String>>): List<String> = state.value

private fun setSelectedPoiIds(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun truncatedCount(state: MutableState<Int?>): Int? = state.value

private fun setTruncatedCount(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun poiPickIncludesPois(state: MutableState<Boolean>): Boolean = state.value

private fun setPoiPickIncludesPois(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun poiPickExtended(state: MutableState<Boolean>): Boolean = state.value

private fun setPoiPickExtended(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun poiDetailOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPoiDetailOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun firstIntState(state: MutableState<Int>): Int = state.value

private fun setFirstIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun secondIntState(state: MutableState<Int>): Int = state.value

private fun setSecondIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun thirdIntState(state: MutableState<Int>): Int = state.value

private fun setThirdIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun poiVisualSpec(state: MutableState<PoiVisualSpec>): PoiVisualSpec = state.value

private fun selectedPoiId(state: MutableState<String>): String = state.value

private fun selectionVersion(state: MutableState<Long>): Long = state.value

private fun setSelectionVersion(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun visualSpecVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setVisualSpecVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun firstFlagState(state: MutableState<Boolean>): Boolean = state.value

private fun setFirstFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun longStateValue(state: MutableLongState): Long = state.longValue

private fun secondFlagState(state: MutableState<Boolean>): Boolean = state.value

private fun setSecondFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun cameraRequest(state: MutableState<MapCameraRequest>): MapCameraRequest = state.value

private fun permissionPrimerVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setPermissionPrimerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun locationGranted(state: MutableState<Boolean>): Boolean = state.value

private fun setLocationGranted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun thirdFlagState(state: MutableState<Boolean>): Boolean = state.value

private fun setThirdFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun fourthIntState(state: MutableState<Int>): Int = state.value

private fun setFourthIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun optionalIntState(state: MutableState<Int?>): Int? = state.value

private fun dialogVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onPoiPressed(online: Boolean, cached: Boolean, onSelect: (String) -> Unit, context: Context, id: String) {
    // Blocks only when both offline and not showing an offline package. Cached content stays
    // tappable without network.
    if (!online && !cached) {
        Toast.makeText(context, "点位详情需联网，恢复网络后查看", Toast.LENGTH_SHORT).show(); return
    }
    onSelect(id)
}

// A second tap on the already selected POI opens it; otherwise the tap only selects it.
private fun onPoiSelected(onSelect: (String) -> Unit, selectedPoiId: MutableState<String>, selectionVersion: MutableState<Long>, visualSpecVisible: MutableState<Boolean>, poiDetailOpen: MutableState<Boolean>, id: String) {
    if (selectedPoiId.value == id) { onSelect(id); return }
    // A new selection bumps the version so the focus request changes. It also clears the
    // visual-spec and detail-open flags.
    selectedPoiId.value = id; selectionVersion.value += 1; visualSpecVisible.value = false; poiDetailOpen.value = false
}

private fun DisposableEffectScope.observeResume(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    model: JourneyDayMapViewModel,
    guideId: Int,
    locationDeniedState: MutableState<Boolean>,
    locationGrantedState: MutableState<Boolean>,
): DisposableEffectResult {
    // On every resume this re-reads the denied state and the live permission. It toasts only on a
    // change to granted, and always asks the view model to revalidate offline access.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            setLocationDeniedShown(locationDeniedState, LocationPermissionPrimerStore.shouldShowDeniedState(context))
            val granted = mapToolLocationGranted(context)
            // Comparing with the stored value avoids writing the state or toasting when permission
            // did not change while the screen was paused.
            if (granted != locationGranted(locationGrantedState)) {
                setLocationGranted(locationGrantedState, granted)
                if (granted) {
                    Toast.makeText(context, "定位已开启", Toast.LENGTH_SHORT).show()
                }
            }
            model.revalidateOfflineOnResume(guideId)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a stale observer, holding old states and the old
    // guide id, from running on later resumes.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private fun elevationPoint(state: MutableState<RouteElevationPoint?>): RouteElevationPoint? = state.value

private fun setElevationPoint(state: MutableState<RouteElevationPoint?>, value: RouteElevationPoint?) {
    state.value = value
}

private fun elevationCardVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setElevationCardVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun requestLocationPermission(
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
    primerVisible: MutableState<Boolean>,
) {
    // The primer is hidden before the system dialog launches, so it is not left on screen behind
    // it. Fine and coarse location are requested together.
    setPermissionPrimerVisible(primerVisible, false)
    launcher.launch(arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"))
}

private fun deferLocationPermission(context: Context, primerVisible: MutableState<Boolean>) {
    setPermissionPrimerVisible(primerVisible, false)
    // Hides the primer and records the deferral in LocationPermissionPrimerStore.
    LocationPermissionPrimerStore.markDeferred(context)
}

private fun switchDays(state: State<List<JourneyDaySwitchDay>>): List<JourneyDaySwitchDay> = state.value

private fun stepDay(
    currentIndex: Int,
    onSelectDay: (JourneyDaySwitchDay) -> Unit,
    days: State<List<JourneyDaySwitchDay>>,
    forward: Boolean,
) {
    // stepTarget returns null past the first or last available day, making the tap a no-op.
    val day = JourneyDaySwitchMapper.stepTarget(switchDays(days), currentIndex, forward)
    if (day != null) {
        onSelectDay(day)
    }
}

private fun dismissDialogAndRun(action: () -> Unit, dialogState: MutableState<Boolean>) {
    // The dialog is hidden before the action runs, so it is already closed when the unlock flow
    // starts.
    setDialogVisible(dialogState, false)
    action()
}

@Composable
private fun ElevationCardContent(
    dayNumber: Int,
    dayLabelPrefix: String,
    presentation: DayMapElevationPresentation,
    palette: JourneyMapPalette,
    cardVisible: MutableState<Boolean>,
    elevationModel: RouteElevationViewModel,
    elevationPointState: MutableState<RouteElevationPoint?>,
) {
    val card = presentation.card
    // The lambdas are remembered per state or model, so DayMapElevationCard gets the same
    // instances across recompositions.
    val onClose = remember(cardVisible) {
        { setElevationCardVisible(cardVisible, false) }
    }
    val onSelect = remember(elevationModel) {
        { it: RouteElevationSelection -> elevationModel.select(it, true) }
    }
    val onPoint = remember(elevationPointState) {
        { point: RouteElevationPoint? -> setElevationPoint(elevationPointState, point) }
    }
    DayMapElevationCard(dayNumber, dayLabelPrefix, card, palette, onClose, onSelect, onPoint)
}

private fun startNavigation(
    model: JourneyDayMapViewModel,
    fromId: String,
    toId: String,
    extendedLimit: () -> Boolean,
    navigationModesState: MutableState<Boolean>,
) {
    // Closes the mode sheet, then prepares whole-day navigation with no POI ids. Offline is
    // decided by evaluating extendedLimit now.
    setNavigationModesVisible(navigationModesState, false)
    model.prepareNavigation(fromId, toId, emptyList(), extendedLimit())
}

private fun openPoiPickWithoutPois(
    extendedLimit: () -> Boolean,
    navigationModesState: MutableState<Boolean>,
    selectedIdsState: MutableState<List<String>>,
    truncatedState: MutableState<Int?>,
    includesPoisState: MutableState<Boolean>,
    extendedState: MutableState<Boolean>,
    pickVisibleState: MutableState<Boolean>,
) {
    // Opens the pick sheet empty and not combined with the day's POIs. Any earlier truncation
    // count is cleared.
    setNavigationModesVisible(navigationModesState, false)
    setSelectedPoiIds(selectedIdsState, emptyList())
    setTruncatedCount(truncatedState, null)
    setPoiPickIncludesPois(includesPoisState, false)
    setPoiPickExtended(extendedState, extendedLimit())
    setPoiPickVisible(pickVisibleState, true)
}

private fun openPoiPickWithPois(
    payload: JourneyDayMapPayload,
    extendedLimit: () -> Boolean,
    navigationModesState: MutableState<Boolean>,
    selectedIdsState: MutableState<List<String>>,
    truncatedState: MutableState<Int?>,
    includesPoisState: MutableState<Boolean>,
    extendedState: MutableState<Boolean>,
    pickVisibleState: MutableState<Boolean>,
) {
    setNavigationModesVisible(navigationModesState, false)
    // Only POIs with numeric ids can be picked.
    val pickable = supportedJourneyPois(payload.poiPoints).filter { it.id.toLongOrNull() != null }
    val extended = extendedLimit()
    // Preselects the numeric-id POIs up to poiPickMax for the current mode. truncatedFromCount
    // records the original count when the list was cut, and the sheet shows it.
    val pickDefault = combinedPoiPickDefault(pickable.map { it.id }, poiPickMax(extended, true))
    setSelectedPoiIds(selectedIdsState, pickDefault.ids)
    setTruncatedCount(truncatedState, pickDefault.truncatedFromCount)
    setPoiPickIncludesPois(includesPoisState, true)
    setPoiPickExtended(extendedState, extended)
    setPoiPickVisible(pickVisibleState, true)
}

@Composable
private fun JourneyDayPoiSheet(
    palette: JourneyMapPalette,
    payload: JourneyDayMapPayload,
    max: Int,
    selectedIds: MutableState<List<String>>,
    context: Context,
    pickMode: MutableState<Boolean>,
    onPoiTap: (String) -> Unit,
    showSheet: MutableState<Boolean>,
    model: JourneyDayMapViewModel,
    mainJourneyId: String?,
    dateId: String?,
    extendedLimit: () -> Boolean,
    panelExpanded: MutableState<Boolean>,
    truncated: MutableState<Int?>,
) {
    // Keep only POIs whose id is numeric.
    val pois = supportedJourneyPois(payload.poiPoints).filter { it.id.toLongOrNull() != null }
    // Read during composition, so each toggle recomposes the sheet with the new selection.
    val selected = selectedPoiIds(selectedIds)
    // offline reflects the mode captured when the sheet opened. combinedWithRoute is read from the
    // state passed as panelExpanded, which the screen fills with the includes-POIs flag.
    PoiSelectionSheet(
        palette = palette,
        pois = pois,
        selectedIds = selected,
        truncatedTotal = truncatedCount(truncated),
        max = max,
        offline = poiPickExtended(pickMode),
        combinedWithRoute = poiPickIncludesPois(panelExpanded),
        onToggle = { id ->
            val toggle = togglePoiPick(
                current = selectedPoiIds(selectedIds),
                id = id,
                max = max,
            )
            setSelectedPoiIds(selectedIds, toggle.ids)
            if (toggle.hitLimit) {
                // togglePoiPick reports hitLimit when adding would pass max. The toast wording
                // depends on the mode.
                Toast.makeText(context, poiPickLimitToast(max, poiPickExtended(pickMode)), Toast.LENGTH_SHORT).show()
            }
        },
        onOpenDetail = onPoiTap,
        onConfirm = {
            setPoiPickVisible(showSheet, false)
            model.prepareNavigation(
                mainJourneyId = mainJourneyId,
                dateId = dateId,
                selectedPoiIds = selectedPoiIds(selectedIds),
                offline = extendedLimit(),
                combined = poiPickIncludesPois(panelExpanded),
            )
        },
        onDismiss = { setPoiPickVisible(showSheet, false) },
    )
}

/**
 * Screen width minus two 14 dp side paddings, the 8 dp gap and the metric pill, never below 160
 * dp. Example: 360 − 36 − 120 gives 204 dp; 300 − 36 − 140 would be 124 dp, so 160 dp is returned.
 */
fun journeyTopPillMaxWidth(
    screenWidth: Dp,
    metricPillWidth: Dp,
): Dp = (screenWidth - 14.dp - 14.dp - 8.dp - metricPillWidth).coerceAtLeast(160.dp)

/**
 * A hidden or not yet measured banner takes no space. Otherwise its height plus the gap counts;
 * for example, 48 dp gives 56 dp.
 */
fun locationBannerStackHeight(visible: Boolean, measuredBanner: Dp): Dp =
    if (!visible || measuredBanner <= 0.dp) 0.dp else measuredBanner + LOCATION_BANNER_GAP

/**
 * Same rule for the locked rail: 0 when hidden or unmeasured, else the rail height plus
 * LOCKED_RAIL_GAP.
 */
fun lockedRailStackHeight(visible: Boolean, measuredRail: Dp): Dp =
    if (!visible || measuredRail <= 0.dp) 0.dp else measuredRail + LOCKED_RAIL_GAP

/**
 * A positive measurement wins only when POIs exist. Otherwise the first matching estimate applies:
 * expanded panel, then locked days, then POIs, then the minimum. For example, no POIs, collapsed,
 * with locked days gives 230 dp even if the column was measured.
 */
fun journeyDayBottomSafeArea(
    measuredPanel: Dp,
    poiPanelExpanded: Boolean,
    hasLockedDays: Boolean,
    hasPois: Boolean,
): Dp = when {
    hasPois && measuredPanel > 0.dp -> measuredPanel
    poiPanelExpanded -> 410.dp
    hasLockedDays -> 230.dp
    hasPois -> 170.dp
    else -> 72.dp
}

/**
 * Locale.ROOT keeps the decimal point as '.' in every device locale. Meters are rounded to whole
 * numbers; kilometers keep one decimal.
 */
fun journeyElevationFocusTitle(elevationM: Double, distanceKm: Double): String =
    "${elevationM.roundToInt()} 米 · ${"%.1f".format(Locale.ROOT, distanceKm)} 公里"

// Draws the elevation card of a journey day: its header row, and the chart,
// empty or failed state below it.
@Composable
fun DayMapElevationCard(
    dayIndex: Int,
    dayLabelPrefix: String = "天",
    card: DayMapElevationCard,
    palette: JourneyMapPalette,
    onCollapse: () -> Unit,
    onRetry: (RouteElevationSelection) -> Unit,
    onCursorChange: (RouteElevationPoint?) -> Unit = {},
) {
    // The test tag identifies the card in UI tests. The collapse text calls onCollapse, which the
    // screen uses to hide the card.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 4.dp)
                .testTag("journey_elevation_card"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "第 $dayIndex ${dayLabelPrefix}海拔",
                fontSize = 15.sp,
                color = palette.bodyText,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "收起 ›",
                fontSize = 13.sp,
                color = palette.accent,
                fontWeight = FontWeight.SemiBold,
                modifier =
                    Modifier
                        .clickable(onClick = onCollapse)
                        .padding(start = 12.dp),
            )
        }
        // Exhaustive over the three card states: a chart with a stats row, a no-data note, or a
        // tappable retry line.
        when (card) {
            is DayMapElevationCard.Chart -> {
                Text(
                    text = elevationStatsRowText(card.profile.summary),
                    fontSize = 12.sp,
                    color = palette.secondaryText,
                )
                // Scrubbing is drawn only when ELEVATION_SCRUB_READY is true. Scrubbed points go
                // to onCursorChange, which the screen turns into a map annotation.
                ElevationProfileChart(
                    profile = card.profile,
                    axisColor = palette.border,
                    backgroundColor = palette.raisedSurface,
                    showScrub = ELEVATION_SCRUB_READY,
                    onScrubPoint = onCursorChange,
                )
            }
            DayMapElevationCard.Degrade -> {
                Text(
                    text = "这天暂无海拔数据",
                    fontSize = 13.sp,
                    color = palette.secondaryText,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            }
            is DayMapElevationCard.Failed -> {
                // The retry passes back the selection stored in the Failed card, so the same day
                // is requested again.
                Text(
                    text = "海拔没加载出来 · 点击重试",
                    fontSize = 13.sp,
                    color = palette.accent,
                    modifier =
                        Modifier
                            .padding(vertical = 12.dp)
                            .clickable { onRetry(card.selection) },
                )
            }
        }
    }
}

// Chooses what to display for each map state and builds the route map.
@Composable
private fun JourneyMapBody(
    state: JourneyDayMapViewModel.UiState,
    hasRoute: Boolean,
    palette: JourneyMapPalette,
    pois: List<RoutePoiPoint>?,
    spec: PoiVisualSpec?,
    insets: MapSafeAreaInsets,
    onRetry: () -> Unit,
    onPoiClick: (String) -> Unit,
    focusRequest: MapFocusRequest?,
    onMapClick: () -> Unit,
    onAnnotationTap: (MapAnnotation) -> Unit,
    followCamera: Boolean,
    durationMillis: Long,
    showLabels: Boolean,
    cameraRequest: MapCameraRequest?,
    cameraMemory: MapCameraMemory,
    viewportMemory: OfflineJourneyViewportMemory,
    selectedAnnotation: MapAnnotation?,
    myLocationEnabled: Boolean = false,
    satelliteLayer: Boolean = false,
) {
    // Handled first, so a locked day never reaches the network message or the map itself.
    if (state is JourneyDayMapViewModel.UiState.Locked) {
        MapCenter { Text(state.message, color = palette.secondaryText) }
        return
    }

    // The hasRoute argument decides this case. From the screen it is false only when offline with
    // nothing loaded, which shows the reconnect message.
    if (!hasRoute && state !is JourneyDayMapViewModel.UiState.Loaded) {
        MapCenter {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("当前没有可查看的已加载路线", color = palette.bodyText, fontWeight = FontWeight.SemiBold)
                Text("恢复网络后加载路线与游玩点", color = palette.secondaryText)
            }
        }
        return
    }

    when (state) {
        // Idle and Loading share the loading indicator.
        JourneyDayMapViewModel.UiState.Idle,
        JourneyDayMapViewModel.UiState.Loading,
            -> MapCenter { AppLoadingIndicator(label = "读取地图快照") }

        is JourneyDayMapViewModel.UiState.Locked -> Unit
        is JourneyDayMapViewModel.UiState.Failed -> {
            // An offline failure shows the shared offline empty state. Any other failure shows its
            // message with a reload button; both retry through onRetry.
            if (state.isOffline) {
                MapCenter { OfflineEmptyState(onRetry = onRetry) }
            } else {
                MapCenter {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(state.message, color = palette.secondaryText)
                        PtlsPrimaryButton(text = "重新加载", onClick = onRetry)
                    }
                }
            }
        }

        // A payload without a track arrives as its own state and shows a short note.
        JourneyDayMapViewModel.UiState.NoTrack -> MapCenter {
            Text("暂无轨迹", color = palette.secondaryText)
        }

        is JourneyDayMapViewModel.UiState.Loaded -> {
            val context = LocalContext.current
            val payload = state.payload
            val polyline = payload.polyline
            // A null list falls back to the payload's supported POIs. The screen always passes the
            // filter-applied list, so filtering also narrows the photo and label budget below.
            val dayPois = pois ?: supportedJourneyPois(payload.poiPoints)
            // Recomputed only when the list changes. Candidates are ordered by sortOrder, or by
            // list position when sortOrder is null, and DayMapPoiBudget splits them under device
            // budgets for photo pins and label chips.
            val selection = remember(dayPois) {
                DayMapPoiBudget.select(
                    dayPois.sortedWith(compareBy<RoutePoiPoint> { it.sortOrder ?: dayPois.indexOf(it) }).map { PoiBudgetCandidate(it.id, it.poiType) },
                    pinBudget = devicePhotoBudget(context),
                    chipBudget = devicePoiLabelBudget(context),
                )
            }
            // Start and end come from the first and last polyline points, and a single-point line
            // gives both at the same place. An empty line gives neither.
            val pointAnnotations = buildList {
                polyline.firstOrNull()?.let { coordinates ->
                    add(MapAnnotation(title = "起点", latitude = coordinates[0], longitude = coordinates[1], kind = MapAnnotation.Kind.START))
                }
                polyline.lastOrNull()?.let { coordinates ->
                    add(MapAnnotation(title = "终点", latitude = coordinates[0], longitude = coordinates[1], kind = MapAnnotation.Kind.END))
                }
                dayPois.forEach { poi ->
                    val poiSpec = journeyPoiCategory(poi.poiType)
                    // forcePoiLabel shows the name of a category hidden by default only while that
                    // category is the active filter.
                    add(MapAnnotation(
                        id = poi.id,
                        latitude = poi.latitude,
                        longitude = poi.longitude,
                        title = poi.title,
                        poiType = poi.poiType,
                        sortOrder = poi.sortOrder,
                        forcePoiLabel = !poiSpec.showsMapLabelByDefault && spec == poiSpec,
                        photoImage = poi.mapMarkerImage,
                        description = poi.description,
                    ))
                }
            }
            // Offline packages use OfflineJourneyMap, where the elevation annotation is appended
            // to the list. The online map receives it separately as selectedAnnotation.
            if (state.fromOfflinePackage) {
                OfflineJourneyMap(
                    track = polyline,
                    annotations = pointAnnotations + listOfNotNull(selectedAnnotation),
                    safeAreaInsets = insets,
                    focusRequest = focusRequest,
                    onPoiClick = onPoiClick,
                    viewport = viewportMemory,
                )
            } else {
                // On the online map, a tapped name chip opens its POI (chips without an id are
                // ignored); a tap on a marker itself reaches onAnnotationClick.
                RouteMapContainer(
                    routeSegments = emptyList(),
                    polyline = polyline,
                    annotations = pointAnnotations,
                    lineStyle = OfficialLineStyle.SingleLine,
                    safeAreaInsets = insets,
                    myLocationEnabled = myLocationEnabled,
                    satelliteLayer = satelliteLayer,
                    focusRequest = focusRequest,
                    initialCamera = cameraMemory.initialCamera,
                    onCameraChange = cameraMemory::record,
                    onAnnotationLabelClick = { annotation -> annotation.id?.let(onPoiClick) },
                    onMapClick = onMapClick,
                    onAnnotationClick = onAnnotationTap,
                    photoSelection = selection,
                    cameraRequest = cameraRequest,
                    followCamera = followCamera,
                    followDurationMillis = durationMillis,
                    showLabels = showLabels,
                    selectedAnnotation = selectedAnnotation,
                    fallback = {
                        MapCenter {
                            // Shows the AMap unavailable reason when one is reported. An empty
                            // reason falls back to the no-route text.
                            Text(
                                AMapBootstrap.unavailableReason().ifEmpty { "当前行程暂无路线数据" },
                                color = palette.secondaryText,
                            )
                        }
                    },
                )
            }
        }
    }
}

internal fun journeyDayVisibleMapState(
    state: JourneyDayMapViewModel.UiState,
    policy: RouteMapAccessPolicy,
): JourneyDayMapViewModel.UiState {
    // Only hasDayAccess decides. Loading, loaded and failed states all pass through unchanged when
    // access exists.
    return if (policy.hasDayAccess) {
        state
    } else {
        JourneyDayMapViewModel.UiState.Locked(policy.lockedMessage)
    }
}

/**
 * Returns null for an empty list. With one locked unit it names that unit; with more it gives the
 * count. Example: [2] gives "第 2 天解锁后可看", and [2, 3, 4] gives "其余 3 天解锁后可看".
 */
internal fun firstDayLockedSubtitle(
    lockedDays: List<Int>,
    unit: String = "天",
): String? {
    if (lockedDays.isEmpty()) return null
    if (lockedDays.size == 1) {
        return "第 ${lockedDays.first()} ${unit}解锁后可看"
    }
    return "其余 ${lockedDays.size} ${unit}解锁后可看"
}

@Composable
internal fun FirstDayPreviewLockedRail(
    lockedDays: List<Int>,
    onUnlock: () -> Unit,
    dark: Boolean,
    modifier: Modifier = Modifier,
    unit: String = "天",
) {
    val background = if (dark) Color(0xFF2A352F) else Color(0xFFF6F1E7)
    val borderColor = if (dark) Color(0x1AF5F0E6) else Color(0x141A2D28)
    val titleColor = if (dark) Color(0xFFF2EDE3) else Color(0xFF1A2D28)
    val subtitleColor = if (dark) Color(0xFFB8B1A4) else Color(0x9E1A2D28)
    val accentColor = if (dark) Color(0xFF7FAEA0) else Color(0xFF2D574F)
    // The whole rail is one click target for onUnlock. Its colors switch as a set on the dark
    // flag.
    Row(
        modifier = modifier
            .testTag("first_day_preview_locked_rail")
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .shadow(elevation = 6.dp, shape = RoundedCornerShape(12.dp), clip = false)
            .background(background, RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .clickable(onClick = onUnlock)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = accentColor,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title always names unit 1 as the free preview, whichever days are in lockedDays.
            Text(
                text = "第 1 ${unit}免费试看",
                color = titleColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            firstDayLockedSubtitle(lockedDays, unit)?.let { subtitle ->
                Text(
                    text = subtitle,
                    color = subtitleColor,
                    fontSize = 12.sp,
                )
            }
        }
        Text(
            text = "解锁完整线路 ›",
            color = accentColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Four cases, checked in order: offline package while online; online; offline with a package;
 * offline without one, split by whether anything is loaded. Only the last case with nothing loaded
 * stops navigation preparation. Example: offline, no package, 3 POIs loaded gives a banner
 * counting 3 POIs and canPrepareNavigation true.
 */
internal fun journeyConnectivityPolicy(
    networkAvailable: Boolean,
    loadedPoiCount: Int?,
    fromOfflinePackage: Boolean = false,
    offlineReadingApproved: Boolean = false,
): JourneyConnectivityPolicy {
    // Content from a package while the network is up is reported as an unstable connection. This
    // is the only case with a basemap hint.
    if (fromOfflinePackage && networkAvailable) {
        return JourneyConnectivityPolicy(
            showBanner = true,
            canPrepareNavigation = true,
            message = if (offlineReadingApproved) {
                // POI counts appear only when offline reading is approved and the count is
                // positive; null or 0 uses the route-only text.
                if (loadedPoiCount != null && loadedPoiCount > 0) {
                    "网络连接不稳定 · 已下载路线和 $loadedPoiCount 个游玩点可查看"
                } else {
                    "网络连接不稳定 · 已下载路线可查看"
                }
            } else {
                "网络连接不稳定"
            },
            basemapHint = "地图背景暂时没加载出来，路线和游玩点仍可查看",
        )
    }
    // Online with live content shows no banner. Its empty message also keeps the screen from
    // drawing one.
    if (networkAvailable) {
        return JourneyConnectivityPolicy(
            showBanner = false,
            canPrepareNavigation = true,
            message = "",
        )
    }
    // Offline with a package: navigation can still be prepared, and the message follows the same
    // approval and count rules as above.
    if (fromOfflinePackage) {
        return JourneyConnectivityPolicy(
            showBanner = true,
            canPrepareNavigation = true,
            message = if (offlineReadingApproved) {
                if (loadedPoiCount != null && loadedPoiCount > 0) {
                    "没有网络 · 已下载路线和 $loadedPoiCount 个游玩点可用"
                } else {
                    "没有网络 · 已下载路线可用"
                }
            } else {
                "没有网络"
            },
        )
    }
    // Offline without a package but with a loaded payload, even one with 0 POIs, still allows
    // navigation and mentions the count only when positive.
    return if (loadedPoiCount != null) {
        JourneyConnectivityPolicy(
            showBanner = true,
            canPrepareNavigation = true,
            message = if (loadedPoiCount > 0) {
                "没有网络 · 已加载的路线和 $loadedPoiCount 个游玩点仍可查看"
            } else {
                "没有网络 · 已加载的路线仍可查看"
            },
        )
    } else {
        // Offline with nothing loaded: navigation cannot be prepared, so the action shows
        // MAP_NAVIGATION_OFFLINE_HINT.
        JourneyConnectivityPolicy(
            showBanner = true,
            canPrepareNavigation = false,
            message = "没有网络 · 联网后才能查看路线",
        )
    }
}

// Offline journey banner: a rounded, padded panel holding a title and a subtitle in a centred column.
@Composable
private fun OfflineJourneyBanner(
    title: String,
    palette: JourneyMapPalette,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    // Dark themes use the raised surface as background; light themes use the brand panel. Both
    // texts use inverse text colors.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = if (palette.isDark) palette.raisedSurface else PtlsColors.brandPanel,
                shape = RoundedCornerShape(8.dp),
            )
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = PtlsColors.inverseText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = subtitle,
            color = PtlsColors.inverseText.copy(alpha = 0.82f),
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun LocationDeniedBanner(
    palette: JourneyMapPalette,
    onEnableClick: () -> Unit,
    onCloseClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A row with a location icon, two text lines, a gradient enable button and a close target; the
    // enable button opens the screen's permission primer.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .shadow(8.dp, RoundedCornerShape(12.dp))
            .background(palette.raisedSurface, RoundedCornerShape(12.dp))
            .padding(horizontal = 13.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 32 dp tinted square holding the 16 dp location icon.
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(Color(0x21D7A85C), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            PtlsFinalIcon(PtlsFinalIcon.HelpLocate, modifier = Modifier.size(16.dp), tint = PtlsColors.warnInk)
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text("定位未开启", color = palette.bodyText, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            Text("线路和点位浏览不受影响", color = palette.tertiaryText, fontSize = 12.sp)
        }
        Text(
            text = "去开启",
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF376E64), Color(0xFF244039))))
                .clickable(onClick = onEnableClick)
                .padding(horizontal = 13.dp, vertical = 7.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // 关闭按钮：44.dp 命中区内居中 28.dp 的可见区域，整体向右偏移 8.dp
        Box(
            modifier = Modifier
                .offset(x = 8.dp, y = 0.dp)
                .size(44.dp)
                .clickable(role = Role.Button, onClick = onCloseClick)
                .semantics { contentDescription = "关闭定位提示" }
                .testTag("journey_location_banner_close"),
            contentAlignment = Alignment.Center,
        ) {
            Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                PtlsFinalIcon(PtlsFinalIcon.Close, modifier = Modifier.size(14.dp), tint = palette.tertiaryText)
            }
        }
    }
}

/**
 * All four conditions must hold. Any one of offline-package map, dismissal or expanded drawer
 * hides the banner even when location is denied.
 */
fun locationDeniedBannerVisible(
    denied: Boolean,
    offlineCanvas: Boolean,
    dismissed: Boolean,
    drawerExpanded: Boolean
): Boolean = denied && !offlineCanvas && !dismissed && !drawerExpanded

/**
 * Offline navigation is allowed only for a signed-in user with access to the day.
 */
fun offlineNavigationAllowed(hasDayAccess: Boolean, isSignedIn: Boolean): Boolean =
    hasDayAccess && isSignedIn

/**
 * All four must hold, so a day with zero POIs, no map or no POI permission never shows the POI
 * guide.
 */
fun shouldShowJourneyDayPoiGuide(
    networkAvailable: Boolean,
    mapReady: Boolean,
    canLoadPOI: Boolean,
    poiCount: Int
): Boolean = networkAvailable && mapReady && canLoadPOI && poiCount > 0
