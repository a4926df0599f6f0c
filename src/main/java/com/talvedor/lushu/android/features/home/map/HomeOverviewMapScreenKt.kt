/*
 * Supports the home overview map screen with thin read and write helpers over Compose state
 * holders, plus event routines that change several of those holders together. Picking a region
 * rewrites the search query, clears the list selection, aims the camera through a transform of the
 * current MapCameraRequest, and then arms a refresh that snapshots the settled viewport as pending
 * and bumps a counter. A settled map viewport is stored first and then reported to the view model
 * along with the current pending flag. Lifecycle and permission helpers re-check location access
 * on each resume and launch or defer the location prompt. overviewRouteFocusBounds turns a route's
 * points into a padded camera box.
 */
package com.talvedor.lushu.android.features.home.map

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.talvedor.lushu.android.core.map.MapCameraRequest
import com.talvedor.lushu.android.core.map.MapViewportBounds
import com.talvedor.lushu.android.ui.components.LocationPermissionPrimerStore

/**
 * Each accessor here only reads or writes the value of the holder passed in, so callers decide
 * which state object a flag lives in.
 */
private fun queryText(state: MutableState<String?>) = state.value

private fun selectedIndex(state: MutableState<Int?>) = state.value

private fun setPermissionPrimerShown(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun isPermissionPrimerShown(state: MutableState<Boolean>) = state.value

private fun isSheetExpanded(state: MutableState<Boolean>) = state.value

private fun setSheetExpanded(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun isLocationPrompted(state: MutableState<Boolean>) = state.value

private fun setLocationPrompted(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun searchQuery(state: MutableState<String?>) = state.value

private fun selectedRegion(state: MutableState<String?>) = state.value

private fun cameraRequest(state: MutableState<MapCameraRequest>) = state.value

private fun pendingTick(state: MutableLongState) = state.longValue

private fun settledViewport(state: MutableState<SettledViewport<MapViewportBounds>>) = state.value

private fun pendingViewport(state: MutableState<SettledViewport<MapViewportBounds>>) = state.value

private fun isRefreshPending(state: MutableState<Boolean>) = state.value

private fun setRefreshPending(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun isRouteSelecting(state: MutableState<Boolean>) = state.value

private fun setRouteSelecting(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun refreshCounter(state: MutableIntState) = state.intValue

private fun isPanelVisible(state: MutableState<Boolean>) = state.value

private fun setPanelVisible(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/**
 * The typed set helpers below delegate to this generic setter, which writes whatever value it is
 * given, null included.
 */
private fun <T> setState(state: MutableState<T>, v: T) {
    state.value = v
}

private fun setPendingViewport(state: MutableState<SettledViewport<MapViewportBounds>>, v: SettledViewport<MapViewportBounds>) = setState(state, v)

private fun setSettledViewport(state: MutableState<SettledViewport<MapViewportBounds>>, v: SettledViewport<MapViewportBounds>) = setState(state, v)

private fun setSearchQuery(state: MutableState<String?>, v: String?) = setState(state, v)

private fun setSelectedIndex(state: MutableState<Int?>, v: Int?) = setState(state, v)

private fun setSelectedRegion(state: MutableState<String?>, v: String?) = setState(state, v)

private fun setRefreshCounter(state: MutableIntState, v: Int) {
    state.intValue = v
}

private fun overviewRegions(state: State<List<OverviewRegion>>) = state.value

private fun armRefresh(
    settledViewportState: MutableState<SettledViewport<MapViewportBounds>>,
    pendingViewportState: MutableState<SettledViewport<MapViewportBounds>>,
    panelVisible: MutableState<Boolean>,
    refreshPending: MutableState<Boolean>,
    routeSelecting: MutableState<Boolean>,
    refreshCounterState: MutableIntState,
    isRouteSelection: Boolean,
    showList: Boolean = false,
) {
    // The pending viewport becomes a snapshot of the last settled one, so it records where the map
    // stood when the refresh was armed, not where it moves later.
    var sv = settledViewport(settledViewportState)
    setPendingViewport(pendingViewportState, sv)
    setPanelVisible(panelVisible, showList)
    setRefreshPending(refreshPending, true)
    setRouteSelecting(routeSelecting, isRouteSelection)
    // Incrementing gives every arm a new counter value even when the other flags are unchanged;
    // for example, 3 becomes 4 when the same region is picked again.
    setRefreshCounter(refreshCounterState, refreshCounterState.intValue + 1)
}

private fun onViewportSettled(model: HomeOverviewMapViewModel, settledViewportState: MutableState<SettledViewport<MapViewportBounds>>, refreshPending: MutableState<Boolean>, bounds: MapViewportBounds) {
    // The settled state is written before the model call, so a refresh armed after this snapshots
    // these bounds.
    setSettledViewport(settledViewportState, SettledViewport(bounds))
    // The model receives the pending flag as it stands now; this helper never clears it.
    model.onViewportSettled(bounds, isRefreshPending(refreshPending))
}

private fun onRegionSelected(launchCameraRequest: (MapCameraRequest.() -> MapCameraRequest) -> Unit, searchQueryState: MutableState<String?>, selectedIndexState: MutableState<Int?>, regionsState: State<List<OverviewRegion>>, selectedRegionState: MutableState<String?>, settledViewportState: MutableState<SettledViewport<MapViewportBounds>>, pendingViewportState: MutableState<SettledViewport<MapViewportBounds>>, panelVisible: MutableState<Boolean>, refreshPending: MutableState<Boolean>, routeSelecting: MutableState<Boolean>, refreshCounterState: MutableIntState, name: String) {
    setSearchQuery(searchQueryState, name)
    // Selecting by name drops any list index selection, and the query text becomes the region's
    // name.
    setSelectedIndex(selectedIndexState, null)
    // Matching is exact on name and takes the first region if several share it.
    val region = overviewRegions(regionsState).firstOrNull { it.name == name }
    // Move the camera to the region's box right away, or to the whole of China
    // when the region is unknown.
    if (region != null) {
        // The transform replaces only bounds on the current request, and the box is built
        // southwest corner first, then northeast.
        launchCameraRequest {
            copy(
                bounds = com.amap.api.maps.model.LatLngBounds(
                    com.amap.api.maps.model.LatLng(region.swLat, region.swLng),
                    com.amap.api.maps.model.LatLng(region.neLat, region.neLng),
                ),
            )
        }
    } else {
        launchCameraRequest { copy(bounds = OverviewCameraPolicy.CHINA_FIT.toLatLngBounds()) }
    }
    // The name is stored as selected even when no region matched, so an unknown name still ends up
    // selected, with the China-wide camera.
    setSelectedRegion(selectedRegionState, name)
    // Arms the refresh with route selection on and the list panel hidden.
    armRefresh(settledViewportState, pendingViewportState, panelVisible, refreshPending, routeSelecting, refreshCounterState, isRouteSelection = true, showList = false)
}

private fun isPermissionDialogShown(state: MutableState<Boolean>) = state.value

private fun setPermissionDialogShown(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun onSearchThisArea(model: HomeOverviewMapViewModel, searchQueryState: MutableState<String?>, selectedRegionState: MutableState<String?>) {
    // The query and selected region are cleared before the model call, leaving the area search
    // without a named region.
    setSearchQuery(searchQueryState, null)
    setSelectedRegion(selectedRegionState, null)
    model.searchThisArea()
}

private fun refreshTick(state: MutableLongState) = state.longValue

private fun isOverlayShown(state: MutableState<Boolean>) = state.value

private fun setOverlayShown(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

// Re-checks the location permission whenever the owner resumes.
private fun DisposableEffectScope.observeLifecycle(owner: LifecycleOwner, model: HomeOverviewMapViewModel, context: Context): DisposableEffectResult {
    // Only ON_RESUME triggers a re-check. A lifecycle that is already resumed dispatches that
    // event as soon as the observer is added, so the first check happens at once.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            model.refreshPermission(context)
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops re-checks once the effect leaves composition; without
    // it, each new run of the effect would add another observer.
    return onDispose {
        owner.lifecycle.removeObserver(observer)
    }
}

private fun requestLocationPermission(permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>, permissionDialogShownState: MutableState<Boolean>) {
    // The passed flag is set to false before the system dialog launches, so the primer is hidden
    // while the system prompt is up.
    setPermissionPrimerShown(permissionDialogShownState, false)
    // Fine and coarse location are requested together, and the result arrives as a map from
    // permission name to granted flag.
    permissionLauncher.launch(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
    )
}

private fun deferLocationPrompt(context: Context, permissionDialogShownState: MutableState<Boolean>) {
    setPermissionPrimerShown(permissionDialogShownState, false)
    // Besides hiding the primer in this composition, the deferral is recorded in
    // LocationPermissionPrimerStore through the context.
    LocationPermissionPrimerStore.markDeferred(context)
}

/** 用线路折点（+ 分支）算地图取景框；有效折点不足或所有点重合时返回 null。 */
internal fun overviewRouteFocusBounds(route: OverviewRouteItem): LatLngBounds? {
    // Points are read as [lat, lng]. A point is kept only if it has two finite coordinates within
    // range and is not exactly (0, 0), so [0.0, 0.0] and [NaN, 116.4] are both dropped.
    fun validPoints(source: List<DoubleArray>): List<DoubleArray> =
        source.filter { point ->
            point.size >= 2 &&
                point[0].isFinite() && point[1].isFinite() &&
                point[0] in -90.0..90.0 && point[1] in -180.0..180.0 &&
                !(point[0] == 0.0 && point[1] == 0.0)
        }

    val mainPoints = validPoints(route.routePoints)
    // At least two valid main route points are required; branch points cannot make up for a short
    // main line.
    if (mainPoints.size < 2) return null
    // Branch points join only after that check, and they can widen the box beyond the main line.
    val allPoints = mainPoints + validPoints(route.branches.flatten())
    val southLat = allPoints.minOf { it[0] }
    val northLat = allPoints.maxOf { it[0] }
    val minLng = allPoints.minOf { it[1] }
    val maxLng = allPoints.maxOf { it[1] }
    // 所有有效点重合时无法成框
    if (southLat == northLat && minLng == maxLng) return null
    // 给框边预留 margin（取 8% span 或 0.01° 兜底）
    val latPad = ((northLat - southLat) * 0.08).coerceAtLeast(0.01)
    // Example: latitudes from 30.0 to 31.0 give 0.08 of padding, while a span of 0.05 gives 0.004,
    // which is raised to 0.01. A flat box with equal latitudes still gets 0.01 on each side.
    val lngPad = ((maxLng - minLng) * 0.08).coerceAtLeast(0.01)
    // The padded corners are clamped to valid ranges, so a north edge of 89.995 plus 0.01 of
    // padding stops at 90.0.
    return LatLngBounds(
        LatLng((southLat - latPad).coerceAtLeast(-90.0), (minLng - lngPad).coerceAtLeast(-180.0)),
        LatLng((northLat + latPad).coerceAtMost(90.0), (maxLng + lngPad).coerceAtMost(180.0)),
    )
}
