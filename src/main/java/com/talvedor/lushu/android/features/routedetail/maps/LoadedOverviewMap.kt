/*
 * Renders two route-map pieces: a bottom sheet for one selected route, and the overview map for a
 * loaded route. The sheet shows a back link, the title, a summary line and thumbnails of the
 * route's POIs. The map builds start, end and POI annotations from the loaded state and hands them
 * to RouteMapContainer together with the options carried by MapGameMapTools. Both composables
 * forward POI selection through their onPoiClick callback.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.core.map.MapAnnotation
import com.talvedor.lushu.android.core.map.MapSafeAreaInsets
import com.talvedor.lushu.android.core.map.OfficialLineStyle
import com.talvedor.lushu.android.core.map.AdditionalLineStyle
import com.talvedor.lushu.android.core.map.RouteMapContainer
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/**
 * The back text is the only clickable element of the sheet itself, and it calls onBack; POI taps
 * are left to MapGamePoiThumbRow, which receives onPoiClick.
 */
@Composable
fun SelectedNicheRouteSheet(
    route: MapGameNicheRoute,
    onBack: () -> Unit,
    onPoiClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(PtlsColors.surfaceCard, PtlsShapes.sheet)
            .navigationBarsPadding()
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "‹ 玩法列表",
            color = PtlsColors.brandGreen,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable(onClick = onBack),
        )
        Text(route.title, color = PtlsColors.bodyText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Each part is dropped when it is empty, so a blank summary with 3 POIs shows only the
        // count text, a summary with no POIs shows only the summary, and if both are missing the
        // line is an empty string.
        Text(
            listOfNotNull(
                route.summary.takeIf { it.isNotBlank() },
                route.poiPoints.size.takeIf { it > 0 }?.let { "$it 个游玩点" },
            ).joinToString(" · "),
            color = PtlsColors.secondaryText,
            fontSize = 12.5.sp,
        )
        val peekPois = mapGamePeekPois(route.poiPoints)
        // The thumbnail row is skipped entirely when mapGamePeekPois returns nothing.
        if (peekPois.isNotEmpty()) MapGamePoiThumbRow(peekPois, onPoiClick)
    }
}

/**
 * Only annotations with a non-null id call onPoiClick when tapped, and the start and end markers
 * are built without one. When tools.cameraMemory is null, there is no initial camera and camera
 * changes are not recorded.
 */
@Composable
fun LoadedOverviewMap(
    current: RouteOverviewMapViewModel.UiState.Loaded,
    onPoiClick: (String) -> Unit,
    safeAreaInsets: MapSafeAreaInsets,
    tools: MapGameMapTools = MapGameMapTools(),
) {
    // With day segments, the full polyline is passed as empty and the route is drawn only from the
    // segment coordinates. Without segments, the single polyline is drawn.
    val polyline = if (current.overviewDaySegments.isNotEmpty()) emptyList() else current.payload.polyline
    val overviewPoiAnnotations = buildList {
        // Start and end markers use the first and last day segment, or the whole polyline without segments.
        val startCoordinates = current.overviewDaySegments.firstOrNull()?.second ?: current.payload.polyline
        // Each coordinate is read as latitude at index 0 and longitude at index 1. An empty
        // coordinate list adds no start marker.
        startCoordinates.firstOrNull()?.let { coordinate ->
            add(
                MapAnnotation(
                    title = "起点",
                    latitude = coordinate[0],
                    longitude = coordinate[1],
                    kind = MapAnnotation.Kind.START,
                ),
            )
        }
        // With a single day segment, the start and end markers come from the first and last points
        // of that same segment.
        val endCoordinates = current.overviewDaySegments.lastOrNull()?.second ?: current.payload.polyline
        endCoordinates.lastOrNull()?.let { coordinate ->
            add(
                MapAnnotation(
                    title = "终点",
                    latitude = coordinate[0],
                    longitude = coordinate[1],
                    kind = MapAnnotation.Kind.END,
                ),
            )
        }
        // POI annotations follow the start and end markers in the list, and they keep the POI id
        // so that a tap can be traced back to onPoiClick.
        addAll(
            supportedJourneyPois(current.payload.poiPoints).map { point ->
                MapAnnotation(
                    title = point.title,
                    latitude = point.latitude,
                    longitude = point.longitude,
                    id = point.id,
                    poiType = point.poiType,
                    sortOrder = point.sortOrder,
                    photoImage = point.mapMarkerImage,
                    description = point.description,
                )
            },
        )
    }

    // POIs reach the map only as annotations. Each segment's points draw as a route segment in the
    // single-line style, and its day number goes to the day-group numbers.
    RouteMapContainer(
        polyline = polyline,
        routeSegments = current.overviewDaySegments.map { it.second },
        lineStyle = OfficialLineStyle.SingleLine,
        additionalLineGroups = current.overviewDaySegments.map { it.first },
        additionalLineStyle = AdditionalLineStyle.DayGroups,
        annotations = overviewPoiAnnotations,
        safeAreaInsets = safeAreaInsets,
        fitAllAnnotations = true,
        initialCamera = tools.cameraMemory?.initialCamera,
        onCameraChange = tools.cameraMemory?.let { it::record },
        myLocationEnabled = tools.myLocationEnabled,
        locateRequest = tools.locateRequest,
        satelliteLayer = tools.satelliteLayer,
        cameraRequest = tools.cameraRequest,
        focusRequest = tools.focusRequest,
        onMarkerCollapsed = tools.onMarkerCollapsed,
        onMarkerExpanded = tools.onMarkerExpanded,
        onAnnotationClick = { annotation -> annotation.id?.let(onPoiClick) },
        fallback = { RouteOverviewMapSlots.overviewFallback() },
    ) {}
}
