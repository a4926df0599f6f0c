package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.core.map.AMapBootstrap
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
import com.talvedor.lushu.android.ui.components.OfflineEmptyState
import com.talvedor.lushu.android.ui.components.PtlsPrimaryButton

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
) {
    // Locked is checked before the route check, so a locked day shows its own message even when no
    // route is loaded.
    if (state is JourneyDayMapViewModel.UiState.Locked) {
        MapCenter { Text(state.message, color = palette.secondaryText) }
        return
    }

    // Without a route, only Loaded goes on to the map. Idle, Loading, Failed and NoTrack all show
    // the "no loaded route" text here, never the spinner or the retry button.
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
        JourneyDayMapViewModel.UiState.Idle,
        JourneyDayMapViewModel.UiState.Loading,
            -> MapCenter { AppLoadingIndicator(label = "读取地图快照") }

        is JourneyDayMapViewModel.UiState.Locked -> Unit
        is JourneyDayMapViewModel.UiState.Failed -> {
            // An offline failure gets the shared offline empty state. Any other failure shows its
            // own message with a reload button, and both paths call onRetry.
            if (state.isOffline()) {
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

        JourneyDayMapViewModel.UiState.NoTrack -> MapCenter {
            Text("暂无轨迹", color = palette.secondaryText)
        }

        is JourneyDayMapViewModel.UiState.Loaded -> {
            val context = LocalContext.current
            val payload = state.payload
            val polyline = payload.polyline
            // Only a null pois falls back to the payload's filtered points. An empty list is kept,
            // so the map then shows no POIs.
            val dayPois = pois ?: payload.poiPoints.supportedJourneyPois()
            // The budget is recomputed only when dayPois changes. Points without a sortOrder rank
            // by their list index, so a null at index 2 sorts ahead of sortOrder 5. indexOf gives
            // duplicate equal points the first match's index.
            val selection = remember(dayPois) {
                DayMapPoiBudget.select(
                    dayPois.sortedWith(compareBy<RoutePoiPoint> { it.sortOrder ?: dayPois.indexOf(it) }).map { PoiBudgetCandidate(it.id, it.poiType) },
                    photoBudget = devicePhotoBudget(context),
                    labelBudget = devicePoiLabelBudget(context),
                )
            }
            val pointAnnotations = buildList {
                // Each polyline entry is read as [latitude, longitude]. An empty polyline adds no
                // start or end marker. A single-point polyline puts both markers on the same spot.
                polyline.firstOrNull()?.let { coordinates ->
                    add(MapAnnotation(label = "起点", latitude = coordinates[0], longitude = coordinates[1], kind = MapAnnotation.Kind.START))
                }
                polyline.lastOrNull()?.let { coordinates ->
                    add(MapAnnotation(label = "终点", latitude = coordinates[0], longitude = coordinates[1], kind = MapAnnotation.Kind.END))
                }
                // A POI label is forced on only for categories hidden by default, and only when
                // that category equals the current spec.
                dayPois.forEach { poi ->
                    val poiSpec = journeyPoiCategory(poi.poiType)
                    add(MapAnnotation(
                        id = poi.id,
                        latitude = poi.latitude,
                        longitude = poi.longitude,
                        label = poi.title,
                        poiType = poi.poiType,
                        sortOrder = poi.sortOrder,
                        showsLabel = !poiSpec.showsMapLabelByDefault && spec == poiSpec,
                        visualKey = poi.mapMarkerImage,
                        description = poi.description,
                    ))
                }
            }
            // The offline map gets the selected annotation appended to its annotation list, and
            // its taps pass the id straight to onPoiClick.
            if (state.fromOfflinePackage) {
                OfflineJourneyMap(
                    coordinates = polyline,
                    annotations = pointAnnotations + listOfNotNull(selectedAnnotation),
                    safeAreaInsets = insets,
                    focusRequest = focusRequest,
                    onAnnotationTap = onPoiClick,
                    viewportMemory = viewportMemory,
                )
            } else {
                // On the online map, tapped annotations without an id are ignored for onPoiClick
                // but still reach onAnnotationClick.
                RouteMapContainer(
                    officialSegments = emptyList(),
                    coordinates = polyline,
                    annotations = pointAnnotations,
                    lineStyle = OfficialLineStyle.SingleLine,
                    safeAreaInsets = insets,
                    showsMyLocation = false,
                    usesDayPoiMarkers = true,
                    focusRequest = focusRequest,
                    initialCamera = cameraMemory.initialCamera,
                    onInitialCameraSettled = cameraMemory::record,
                    onAnnotationTap = { annotation -> annotation.id?.let(onPoiClick) },
                    onMapClick = onMapClick,
                    onAnnotationClick = onAnnotationTap,
                    photoSelection = selection,
                    cameraRequest = cameraRequest,
                    followCamera = followCamera,
                    followDurationMillis = durationMillis,
                    showLabels = showLabels,
                    selectedAnnotation = selectedAnnotation,
                    fallbackContent = {
                        MapCenter {
                            // An empty unavailable reason falls back to the generic no-route text.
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
