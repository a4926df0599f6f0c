/*
 * Draws a map of routes with overlays stacked on top of it: a search bar, region chips, a tool
 * column, a location notice and a route list panel. Routes are filtered by query and region, then
 * flattened into grouped line lists and map annotations. Overlay sizes are measured after layout
 * and fed back as safe-area insets, so callouts and POI clusters stay clear of the overlays. Those
 * same measurements gate a camera fit to `initialFitBounds`, which a pointer watcher stops once
 * the user touches the map.
 */
package com.talvedor.lushu.android.features.home.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.core.map.AMapBootstrap
import com.talvedor.lushu.android.core.map.AdditionalLineStyle
import com.talvedor.lushu.android.core.map.MapAnnotation
import com.talvedor.lushu.android.core.map.MapCameraRequest
import com.talvedor.lushu.android.core.map.MapInitialCamera
import com.talvedor.lushu.android.core.map.MapRegionBubble
import com.talvedor.lushu.android.core.map.MapSafeAreaInsets
import com.talvedor.lushu.android.core.map.MapViewportBounds
import com.talvedor.lushu.android.core.map.PoiClusterMode
import com.talvedor.lushu.android.core.map.RouteMapContainer
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Extra top room added to the POI safe-area insets while the search-area button is shown,
 * so POI clusters stay clear of the button.
 */
private val SEARCH_AREA_BUTTON_BAND: Dp = 52.dp

/**
 * Stateless toward its caller: query, selection, region, POI toggle and notice dismissal all come
 * in as parameters and go out through callbacks. Only measured sizes, the route-name toggle, zoom,
 * the touch flag and initial-fit bookkeeping live here.
 */
@Composable
fun OverviewMapContent(
    routes: List<OverviewRouteItem>,
    query: String,
    selectedGuideId: Int?,
    onQueryChange: (String) -> Unit,
    onSelect: (OverviewRouteItem) -> Unit,
    onOpen: (Int) -> Unit,
    onViewportChange: ((MapViewportBounds) -> Unit)? = null,
    locationUnavailable: Boolean = false,
    onEnableLocation: (() -> Unit)? = null,
    showRoutePanel: Boolean = true,
    initialCamera: MapInitialCamera? = null,
    onCameraChange: ((MapInitialCamera) -> Unit)? = null,
    regions: List<OverviewRegion> = emptyList(),
    selectedRegion: String? = null,
    onRegionSelect: (String?) -> Unit = {},
    cameraRequest: MapCameraRequest? = null,
    onLocate: (() -> Unit)? = null,
    isRefreshing: Boolean = false,
    isLocating: Boolean = false,
    panelTitle: String? = null,
    canLoadMore: Boolean = false,
    onLoadMore: () -> Unit = {},
    showPois: Boolean = false,
    onPoiToggle: (Boolean) -> Unit = {},
    poiLabels: Map<String, String> = emptyMap(),
    onPoiLabelTap: (String, String) -> Unit = { _, _ -> },
    onPoiSelect: (String, Int) -> Unit = { _, _ -> },
    showSearchAreaButton: Boolean = false,
    onSearchArea: () -> Unit = {},
    listResetToken: Int = 0,
    onHoldListOrderChange: (Boolean) -> Unit = {},
    locationNoticeDismissed: Boolean = false,
    onLocationNoticeDismissedChange: (Boolean) -> Unit = {},
    initialFitBounds: OverviewGeoBounds? = null,
    onInitialFit: () -> Unit = {},
    onUserInteraction: () -> Unit = {},
) {
    // Measured sizes start at 0 and are filled by `onSizeChanged` after the first layout, so the
    // first frame falls back to fixed insets.
    var topBarHeightPx by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val topBarHeight = with(density) { topBarHeightPx.toDp() }
    var panelHeightPx by remember { mutableIntStateOf(0) }
    var noticeHeightPx by remember { mutableIntStateOf(0) }
    var poiToggleWidthPx by remember { mutableIntStateOf(0) }
    var routeNamesToggleWidthPx by remember { mutableIntStateOf(0) }
    // The column is as wide as the wider of the two toggles; it is 0 when the panel is hidden,
    // because the toggles are not drawn then.
    val toolColumnWidthPx = if (showRoutePanel) maxOf(poiToggleWidthPx, routeNamesToggleWidthPx) else 0
    val toolColumnRightInset = OverviewMapLayout.toolColumnRightInset(with(density) { toolColumnWidthPx.toDp() })
    val panelHeight = with(density) { panelHeightPx.toDp() }
    val showLocationNotice = locationUnavailable && onEnableLocation != null && !locationNoticeDismissed
    // Measured notice height plus an 8dp gap, e.g. 64px at density 2 gives 32dp + 8dp = 40dp; 0dp
    // when the notice is hidden.
    val noticeInset =
        if (showLocationNotice) {
            with(density) { noticeHeightPx.toDp() } + 8.dp
        } else {
            0.dp
        }

    // Only filter by region when some route actually carries a region.
    val regionFilterActive = selectedRegion != null && routes.any { it.region != null }
    val visibleRoutes = remember(routes) { OverviewCollectionFilter.visibleRoutes(routes) }
    // The query is trimmed and matched case-insensitively as a substring, so " lake " matches
    // "West Lake Loop"; a blank query keeps every route.
    val filteredRoutes =
        remember(visibleRoutes, query, regionFilterActive, selectedRegion) {
            visibleRoutes
                .filter { query.isBlank() || it.title.contains(query.trim(), ignoreCase = true) }
                .filter { !regionFilterActive || it.region == selectedRegion }
        }
    // Lines and the selected index use only drawable routes, while annotations below use all
    // filtered routes, so a route with an anchor but no drawable geometry still gets a marker.
    val drawableRoutes = remember(filteredRoutes) { filteredRoutes.filter { HomeOverviewMapPresentation.isDrawable(it) } }
    // The index is into `drawableRoutes`, matching the group numbers in `lineRouteIndexes`; it is
    // null when nothing is selected or the selected route is not drawable.
    val selectedRouteIndex = drawableRoutes.indexOfFirst { it.guideId == selectedGuideId }.takeIf { it >= 0 }

    // Flatten all drawable segments; each line remembers the route it belongs to, branches are tracked separately.
    val routeLines = mutableListOf<List<DoubleArray>>()
    // These lists are rebuilt on every recomposition rather than remembered.
    val lineRouteIndexes = mutableListOf<Int>()
    val branchLineIndexes = mutableSetOf<Int>()
    drawableRoutes.forEachIndexed { index, route ->
        for (segment in route.drawableMainSegments) {
            routeLines += segment
            lineRouteIndexes += index
        }
        for (branch in route.branches) {
            branchLineIndexes += routeLines.size
            routeLines += branch
            lineRouteIndexes += index
        }
    }

    // Saved state, so the name-label toggle survives configuration changes.
    var showRouteNames by rememberSaveable { mutableStateOf(false) }
    // Each route marker carries the id "route:<guideId>", which the annotation click handler
    // parses back into a route.
    val routeAnnotations =
        filteredRoutes.mapNotNull { route ->
            route.anchor?.let { anchor ->
                MapAnnotation(
                    route.title,
                    anchor[0],
                    anchor[1],
                    MapAnnotation.Kind.ROUTE,
                    "route:${route.guideId}",
                    route.guideId == selectedGuideId,
                    nameLabel = showRouteNames,
                )
            }
        }
    val poiAnnotations =
        remember(filteredRoutes, showPois, poiLabels) {
            if (showPois) OverviewPoiPresentation.annotations(filteredRoutes, poiLabels) else emptyList()
        }
    // Skips building a new list when there are no POI annotations.
    val mapAnnotations = if (poiAnnotations.isEmpty()) routeAnnotations else routeAnnotations + poiAnnotations

    // Starts from the initial camera zoom (null without one) and is updated from every camera
    // change; it decides whether region bubbles hide POIs.
    var currentZoom by remember { mutableStateOf(initialCamera?.zoom) }
    // The hint needs POIs on, a visible non-empty panel that is not refreshing, the total POI
    // count, and whether region bubbles cover POIs at the current zoom.
    val poiHintVisible =
        OverviewPoiPresentation.hintVisible(
            showPois,
            showRoutePanel && filteredRoutes.isNotEmpty() && !isRefreshing,
            OverviewPoiPresentation.totalPoiCount(filteredRoutes),
            OverviewPoiPresentation.hiddenByRegionBubbles(currentZoom, regions.isNotEmpty(), MapRegionBubble.MAX_ZOOM),
        )

    val listState = rememberLazyListState()
    // `derivedStateOf` makes the effect below restart only when the boolean flips, not on every
    // scrolled pixel.
    val scrolledAwayFromStart by remember {
        derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0 }
    }
    // Re-evaluated whenever selection, region or scroll-away state changes, so the caller can stop
    // reordering the list under the user.
    LaunchedEffect(selectedGuideId, selectedRegion, scrolledAwayFromStart) {
        onHoldListOrderChange(
            HomeOverviewMapOrdering.shouldHoldOrder(
                selectedGuideId != null,
                selectedRegion != null,
                scrolledAwayFromStart,
            ),
        )
    }

    // Before the top bar is measured, 82dp is used, plus 40dp when region chips will be shown.
    val mapTopInset =
        if (topBarHeightPx > 0) {
            topBarHeight + 8.dp
        } else {
            82.dp + if (regions.isNotEmpty()) 40.dp else 0.dp
        }

    var userTouched by remember { mutableStateOf(false) }
    var initialFitCount by remember { mutableIntStateOf(0) }
    var initialFitRequest by remember { mutableStateOf<MapCameraRequest?>(null) }
    // `&&` binds tighter than `||`: with the panel shown, the panel height and the tool column
    // width must both be nonzero; with it hidden, only the top bar needs measuring.
    val insetsMeasured = topBarHeightPx > 0 && (!showRoutePanel || panelHeightPx > 0 && toolColumnWidthPx > 0)
    // Restarts on any measurement, camera request or touch change; `initialFitAllowed` decides
    // each time whether another fit may be issued.
    LaunchedEffect(
        initialFitBounds,
        insetsMeasured,
        topBarHeightPx,
        panelHeightPx,
        noticeHeightPx,
        toolColumnWidthPx,
        cameraRequest,
        userTouched,
    ) {
        // Without bounds no fit is attempted and the count is left unchanged.
        val bounds = initialFitBounds ?: return@LaunchedEffect
        if (!OverviewCameraPolicy.initialFitAllowed(
                true,
                insetsMeasured,
                cameraRequest != null,
                userTouched,
                initialFitCount,
            )
        ) {
            return@LaunchedEffect
        }
        // The count persists across effect restarts and is handed to the policy. The first fit
        // gets id -1001 and jumps; a later refit gets -1002 and animates, and the distinct id lets
        // the map see it as a new request.
        initialFitCount += 1
        // Negative ids keep initial-fit requests apart from caller requests; only refits animate.
        initialFitRequest =
            MapCameraRequest(
                -1000L - initialFitCount,
                bounds = bounds.toLatLngBounds(),
                animate = initialFitCount > 1,
            )
        // Called only after a fit request has been set.
        onInitialFit()
    }

    // The pointer loop below is keyed on `Unit` and never restarts, so it reads the latest
    // callback through this updated state.
    val latestOnUserInteraction by rememberUpdatedState(onUserInteraction)
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            // The Initial pass sees events before the map and overlays, and no
                            // change is consumed, so map gestures keep working. Any pressed
                            // pointer sets `userTouched`; nothing here sets it back to false.
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            if (event.changes.any { it.pressed }) {
                                userTouched = true
                                latestOnUserInteraction()
                            }
                        }
                    }
                },
    ) {
        // Every route is drawn through the additional-line path, grouped by drawable-route index,
        // with branches dashed. A line tap maps back through `lineRouteIndexes` to a route.
        // `autoFit` is off because framing comes only from the caller's request or the initial-fit
        // request, and the caller's request takes precedence.
        RouteMapContainer(
            polyline = emptyList(),
            routeSegments = emptyList(),
            additionalLines = routeLines,
            additionalLineStyle = AdditionalLineStyle.Overview,
            selectedAdditionalGroup = selectedRouteIndex,
            additionalLineGroups = lineRouteIndexes,
            dashedAdditionalLines = branchLineIndexes,
            annotations = mapAnnotations,
            safeAreaInsets =
                MapSafeAreaInsets(
                    mapTopInset,
                    if (showRoutePanel) toolColumnRightInset else 0.dp,
                    OverviewMapLayout.calloutBottomInset(panelHeight, noticeInset),
                ),
            autoFit = false,
            onAnnotationClick = { annotation ->
                val poi = OverviewPoiPresentation.parseAnnotationId(annotation.id)
                if (poi != null) {
                    // The label handler destructures the same pair as `(_, name)`, so the name
                    // goes first here and the numeric part second.
                    onPoiSelect(poi.second, poi.first)
                } else {
                    // Route ids have the prefix stripped and are parsed as an int, then looked up
                    // among the filtered routes; ids that don't parse or match do nothing.
                    annotation.id
                        ?.removePrefix("route:")
                        ?.toIntOrNull()
                        ?.let { guideId -> filteredRoutes.firstOrNull { it.guideId == guideId } }
                        ?.let(onSelect)
                }
            },
            interactive = true,
            onViewportChange = onViewportChange,
            myLocationEnabled = false,
            onCameraChange = { camera ->
                currentZoom = camera.zoom
                onCameraChange?.invoke(camera)
            },
            onAdditionalLineClick = { lineIndex ->
                lineRouteIndexes
                    .getOrNull(lineIndex)
                    ?.let { drawableRoutes.getOrNull(it) }
                    ?.let(onSelect)
            },
            additionalLinesClickable = true,
            initialCamera = initialCamera,
            cameraRequest = cameraRequest ?: initialFitRequest,
            regionBubbles =
                regions.map { region ->
                    MapRegionBubble(
                        region.name,
                        region.routeCount,
                        region.centerLat,
                        region.centerLng,
                        region.name == selectedRegion,
                    )
                },
            onRegionBubbleClick = { name -> onRegionSelect(if (name == selectedRegion) null else name) },
            poiClusterMode = PoiClusterMode.Leader(80f),
            poiSafeAreaInsets =
                MapSafeAreaInsets(
                    mapTopInset + if (showSearchAreaButton) SEARCH_AREA_BUTTON_BAND else 0.dp,
                    if (showRoutePanel) toolColumnRightInset else OverviewMapLayout.CALLOUT_RIGHT_INSET,
                    if (showRoutePanel) OverviewMapLayout.calloutBottomInset(panelHeight, noticeInset) else 0.dp,
                ),
            poiClusterMinSize = 2,
            onAnnotationLabelClick = { annotation ->
                OverviewPoiPresentation.parseAnnotationId(annotation.id)?.let { (_, name) ->
                    onPoiLabelTap(name, annotation.description)
                }
            },
            fallback = {
                OverviewCenter {
                    // A non-empty reason from `AMapBootstrap` wins; otherwise the message depends
                    // first on location being off, then on whether a query is active.
                    Text(
                        AMapBootstrap.unavailableReason().ifEmpty {
                            if (locationUnavailable) {
                                "定位未开启，已加载线路仍可浏览"
                            } else if (query.isBlank()) {
                                "附近线路暂无地图数据"
                            } else {
                                "没有匹配的线路"
                            }
                        },
                        color = PtlsColors.SecondaryText,
                    )
                }
            },
        )

        // `onSizeChanged` sits before the status bar and top padding, so the measured height
        // includes both, giving the full band the map must keep clear.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .onSizeChanged { topBarHeightPx = it.height }
                    .statusBarsPadding()
                    .padding(top = 18.dp),
        ) {
            OverviewSearchField(query, onQueryChange, Modifier.padding(start = 58.dp, end = 14.dp))
            if (regions.isNotEmpty()) {
                RegionChipsBar(regions, selectedRegion, onRegionSelect)
            }
        }

        // Hidden during a refresh; it sits 2dp below the map top inset, and the POI insets add
        // `SEARCH_AREA_BUTTON_BAND` while it shows.
        if (showSearchAreaButton && !isRefreshing) {
            OverviewSearchAreaButton(
                onSearchArea,
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = mapTopInset + 2.dp),
            )
        }

        // The bottom offset comes from the panel and notice heights, so the column rides above
        // whichever of them is visible.
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier =
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(
                        end = 14.dp,
                        bottom = OverviewMapLayout.toolColumnBottom(showRoutePanel, panelHeight, noticeInset),
                    ),
        ) {
            if (poiHintVisible) {
                OverviewPoiHint()
            }
            // Both toggles report their widths, which set the right safe-area inset for callouts
            // and POIs.
            if (showRoutePanel) {
                OverviewToolToggle(
                    "游玩点",
                    showPois,
                    { onPoiToggle(!showPois) },
                    "overview_poi_toggle",
                    Modifier.onSizeChanged { poiToggleWidthPx = it.width },
                    true,
                )
                RouteNamesToggle(
                    showRouteNames,
                    { showRouteNames = !showRouteNames },
                    Modifier.onSizeChanged { routeNamesToggleWidthPx = it.width },
                )
            }
            // The button is drawn at 0.45 alpha while location is unavailable, but it stays
            // clickable.
            if (onLocate != null) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier =
                        Modifier
                            .size(44.dp)
                            .background(
                                PtlsColors.BrandDark.copy(alpha = if (locationUnavailable) 0.45f else 0.9f),
                                CircleShape,
                            ).clickable {
                                // With location off and the notice dismissed, tapping brings the notice back.
                                if (locationUnavailable && locationNoticeDismissed) {
                                    onLocationNoticeDismissedChange(false)
                                } else {
                                    onLocate()
                                }
                            }.testTag("overview_locate_button"),
                ) {
                    // The spinner replaces the icon while a location fix is pending.
                    if (isLocating) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = PtlsColors.InverseText,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        PtlsFinalIcon(PtlsFinalIcon.HelpLocate, Modifier.size(22.dp), PtlsColors.InverseText)
                    }
                }
            }
        }

        // Its measured height feeds `noticeInset`, which pushes the tool column and the callout
        // insets up.
        if (showLocationNotice) {
            OverviewLocationNotice(
                onEnableLocation ?: {},
                { onLocationNoticeDismissedChange(true) },
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 14.dp, end = 14.dp, bottom = OverviewMapLayout.noticeBottom(panelHeight))
                    .onSizeChanged { noticeHeightPx = it.height },
            )
        }

        // The panel's measured height drives the bottom insets and the placement of the tool
        // column and notice.
        if (showRoutePanel) {
            OverviewRoutePanel(
                filteredRoutes,
                selectedGuideId,
                onSelect,
                onOpen,
                Modifier
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { panelHeightPx = it.height },
                { onRegionSelect(null) },
                isRefreshing,
                canLoadMore,
                onLoadMore,
                Triple(selectedRegion, query, listResetToken),
                listState,
                if (isLocating) {
                    "正在获取当前位置…"
                } else {
                    // Title precedence: the locating message, then `panelTitle`, then an updating
                    // message while refreshing with routes already loaded, then a header derived
                    // from the region.
                    panelTitle
                        ?: if (isRefreshing && routes.isNotEmpty()) {
                            "正在更新这片区域的线路…"
                        } else {
                            HomeOverviewMapPresentation.panelHeader(selectedRegion)
                        }
                },
            )
        }
    }
}
