/*
 * Builds the map for one niche route and the map for one recommended day, and picks the line that
 * counts as visible for a mode. Both composables turn a polyline and its POIs into start, end and
 * POI annotations. They then pass these to RouteMapContainer with a muted main line, and the
 * focused line drawn as the selected additional line that the camera fits. Camera memory,
 * location, satellite, request and marker callbacks all come from MapGameMapTools.
 * mapGameVisibleLine returns the focused line for a mode outside composition, or the overview
 * lines when nothing is chosen.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talvedor.lushu.android.core.map.AdditionalLineStyle
import com.talvedor.lushu.android.core.map.MapAnnotation
import com.talvedor.lushu.android.core.map.MapSafeAreaInsets
import com.talvedor.lushu.android.core.map.OfficialLineStyle
import com.talvedor.lushu.android.core.map.RouteMapContainer

@Composable
fun LoadedNicheRouteMap(
    route: MapGameNicheRoute,
    mainPolyline: List<DoubleArray>,
    onPoiClick: (String) -> Unit,
    safeAreaInsets: MapSafeAreaInsets,
    tools: MapGameMapTools = MapGameMapTools(),
) {
    // The start and end markers come from the first and last points of the niche route, with index
    // 0 and 1 of each point passed as coordinates. An empty route adds neither marker. POI markers
    // follow, limited to those supportedJourneyPois returns.
    val annotations = buildList {
        route.polyline.firstOrNull()?.let { add(MapAnnotation("起点", it[0], it[1], MapAnnotation.Kind.START)) }
        route.polyline.lastOrNull()?.let { add(MapAnnotation("终点", it[0], it[1], MapAnnotation.Kind.END)) }
        supportedJourneyPois(route.poiPoints).forEach { poi ->
            add(
                MapAnnotation(
                    title = poi.title,
                    latitude = poi.latitude,
                    longitude = poi.longitude,
                    id = poi.id,
                    poiType = poi.poiType,
                    sortOrder = poi.sortOrder,
                    photoImage = poi.mapMarkerImage,
                    description = poi.description,
                ),
            )
        }
    }
    // The niche route is the only additional line, so group 0 selects it. Clicks on annotations
    // with a null id are dropped. The camera callback is remembered keyed on the memory object, so
    // it stays the same function across recompositions until that object changes.
    RouteMapContainer(
        polyline = mainPolyline,
        routeSegments = emptyList(),
        additionalLines = listOf(route.polyline),
        additionalLineStyle = AdditionalLineStyle.Selection,
        selectedAdditionalGroup = 0,
        annotations = annotations,
        lineStyle = OfficialLineStyle.Muted,
        onAnnotationClick = remember(onPoiClick) {
            { annotation -> annotation.id?.let(onPoiClick) }
        },
        safeAreaInsets = safeAreaInsets,
        showLandmarks = true,
        cameraFitPolyline = route.polyline,
        onCameraChange = tools.cameraMemory?.let { memory -> remember(memory) { memory::record } },
        initialCamera = tools.cameraMemory?.initialCamera,
        myLocationEnabled = tools.myLocationEnabled,
        locateRequest = tools.locateRequest,
        satelliteLayer = tools.satelliteLayer,
        cameraRequest = tools.cameraRequest,
        focusRequest = tools.focusRequest,
        onMarkerCollapsed = tools.onMarkerCollapsed,
        onMarkerExpanded = tools.onMarkerExpanded,
        fallback = { RouteOverviewMapSlots.nicheRouteFallback() },
    ) {}
}

@Composable
fun LoadedRecommendedDayMap(
    payload: JourneyDayMapPayload,
    day: MapGameDay?,
    overviewPolyline: List<DoubleArray>,
    overviewDaySegments: List<Pair<Int, List<DoubleArray>>>,
    onPoiClick: (String) -> Unit,
    safeAreaInsets: MapSafeAreaInsets,
    tools: MapGameMapTools = MapGameMapTools(),
) {
    // A dateId that parses as an integer wins over dayIndex. With no day the number is null, and
    // the filter below keeps every segment.
    val selectedDayNumber = day?.let { item -> item.dateId?.toIntOrNull() ?: item.dayIndex }
    // Segments of the other days; the selected day's own line is appended after them.
    val selectedSegmentLines = overviewDaySegments
        .filter { (number, _) -> selectedDayNumber == null || number != selectedDayNumber }
        .map { (_, points) -> points }
    // The start, end and POI markers follow the same rules as the niche map but are taken from the
    // selected day's payload.
    val annotations = buildList {
        payload.polyline.firstOrNull()?.let { add(MapAnnotation("起点", it[0], it[1], MapAnnotation.Kind.START)) }
        payload.polyline.lastOrNull()?.let { add(MapAnnotation("终点", it[0], it[1], MapAnnotation.Kind.END)) }
        supportedJourneyPois(payload.poiPoints).forEach { poi ->
            add(
                MapAnnotation(
                    title = poi.title,
                    latitude = poi.latitude,
                    longitude = poi.longitude,
                    id = poi.id,
                    poiType = poi.poiType,
                    sortOrder = poi.sortOrder,
                    photoImage = poi.mapMarkerImage,
                    description = poi.description,
                ),
            )
        }
    }
    // When per-day segments exist, the overview line is dropped and those segments draw the other
    // days instead. For example, segments for days 1, 2 and 3 with day 2 selected give additional
    // lines [day 1, day 3, payload]. selectedAdditionalGroup is then 2, the index of the payload
    // line.
    RouteMapContainer(
        polyline = if (overviewDaySegments.isEmpty()) overviewPolyline else emptyList(),
        routeSegments = emptyList(),
        additionalLines = selectedSegmentLines + listOf(payload.polyline),
        additionalLineStyle = AdditionalLineStyle.Selection,
        selectedAdditionalGroup = selectedSegmentLines.size,
        annotations = annotations,
        lineStyle = OfficialLineStyle.Muted,
        onAnnotationClick = remember(onPoiClick) {
            { annotation -> annotation.id?.let(onPoiClick) }
        },
        safeAreaInsets = safeAreaInsets,
        showLandmarks = true,
        cameraFitPolyline = payload.polyline,
        onCameraChange = tools.cameraMemory?.let { memory -> remember(memory) { memory::record } },
        initialCamera = tools.cameraMemory?.initialCamera,
        myLocationEnabled = tools.myLocationEnabled,
        locateRequest = tools.locateRequest,
        satelliteLayer = tools.satelliteLayer,
        cameraRequest = tools.cameraRequest,
        focusRequest = tools.focusRequest,
        onMarkerCollapsed = tools.onMarkerCollapsed,
        onMarkerExpanded = tools.onMarkerExpanded,
        fallback = { RouteOverviewMapSlots.dayFallback() },
    ) {}
}

/**
 * The order of the branches matters: a chosen niche route or a selected day payload is checked
 * first. Niche mode with no chosen route joins the overview polyline and every branch route from
 * nicheOverviewPresentation into one point list. Any other case returns the overview polyline
 * alone.
 */
fun mapGameVisibleLine(
    loaded: RouteOverviewMapViewModel.UiState.Loaded,
    mode: MapGameMode,
    selectedNicheRoute: MapGameNicheRoute?,
): List<DoubleArray> =
    when {
        mode == MapGameMode.NICHE && selectedNicheRoute != null -> selectedNicheRoute.polyline
        mode == MapGameMode.RECOMMENDED && loaded.selectedDayPayload != null -> loaded.selectedDayPayload.polyline
        mode == MapGameMode.NICHE ->
            loaded.payload.polyline + nicheOverviewPresentation(loaded.nicheItems)
                .branches
                .flatMap { branch -> branch.route.polyline }
        else -> loaded.payload.polyline
    }
