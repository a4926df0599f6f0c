/*
 * Provides small helpers and Compose widgets for the overview map screen. These include accessors
 * over Compose mutable state holders, adapters that turn map and toggle events into caller
 * callbacks, a location-permission check, a bounds conversion to AMap's LatLngBounds, a region
 * chip row, a route-name toggle and a search field. The accessors only unwrap intValue or value,
 * so callers own the holders. The region chips and the name-selection adapter share one toggle
 * rule: tapping the selected item sends null, and tapping any other item sends its key.
 */
package com.talvedor.lushu.android.features.home.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.talvedor.lushu.android.core.map.MapCameraRequest
import com.talvedor.lushu.android.core.map.MapInitialCamera
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/**
 * Each accessor here just reads or writes the holder it is given, so a composable that calls one
 * during composition subscribes to that holder and recomposes when it changes.
 */
private fun topBarHeightPx(state: MutableIntState): Int = state.intValue

private fun panelHeightPx(state: MutableIntState): Int = state.intValue

private fun noticeHeightPx(state: MutableIntState): Int = state.intValue

private fun poiToggleWidthPx(state: MutableIntState): Int = state.intValue

private fun routeNamesToggleWidthPx(state: MutableIntState): Int = state.intValue

private fun isShowingRouteNames(state: MutableState<Boolean>): Boolean = state.value

private fun setShowingRouteNames(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun currentZoom(state: MutableState<Float>): Float = state.value

private fun setCurrentZoom(state: MutableState<Float>, value: Float) { state.value = value }

private fun isUserTouched(state: MutableState<Boolean>): Boolean = state.value

/**
 * Unlike its neighbours, this setter is internal, so other files in the module can mark the map as
 * touched by the user.
 */
internal fun setUserTouched(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun initialFitCount(state: MutableIntState): Int = state.intValue

private fun initialFitRequest(state: MutableState<MapCameraRequest?>): MapCameraRequest? = state.value

// Choosing the already selected name clears the selection.
private fun overviewMapContentNameSelected(onNameToggle: (String?) -> Unit, selectedRouteId: String?, routeId: String) {
    onNameToggle(if (routeId == selectedRouteId) null else routeId)
}

/**
 * The zoom is stored before the listener runs, so a listener that reads the zoom holder sees the
 * new value. With a null listener, only the zoom is recorded.
 */
private fun overviewMapContentCameraMoved(onViewportChanged: ((MapInitialCamera) -> Unit)?, userZoom: MutableState<Float>, camera: MapInitialCamera) {
    setCurrentZoom(userZoom, camera.zoom)
    onViewportChanged?.invoke(camera)
}

/**
 * Holds no state of its own: it sends the inverse of the selected flag the caller passes in, so a
 * caller that passes a stale flag sends the wrong value.
 */
private fun overviewMapContentToggled(onToggle: (Boolean) -> Unit, selected: Boolean) {
    onToggle(!selected)
}

/**
 * Either a fine or a coarse grant is enough, so this returns true when only approximate location
 * has been allowed.
 */
internal fun hasLocationPermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
}
/**
 * Uses minLat and minLng as the southwest corner and maxLat and maxLng as the northeast corner,
 * the order the AMap LatLngBounds constructor takes.
 */
internal fun OverviewGeoBounds.toLatLngBounds(): LatLngBounds =
    LatLngBounds(LatLng(minLat, minLng), LatLng(maxLat, maxLng))

@Composable
internal fun RegionChipsBar(
    regions: List<OverviewRegion>,
    selectedRegion: String?,
    onSelectedRegionChange: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(horizontal = 14.dp),
        modifier = modifier
            .fillMaxWidth()
            .testTag("overview_region_chips"),
    ) {
        // The leading chip is selected only when no region is selected, and its tap always sends
        // null.
        item(key = "all") {
            RegionChip(
                label = "全部",
                selected = selectedRegion == null,
                onClick = { onSelectedRegionChange(null) },
            )
        }
        // Region names serve as LazyRow keys, and Compose rejects duplicate keys, so names must be
        // unique in the list. The label joins the name and the count, as in "name 12". Tapping the
        // chip that is already selected makes takeIf yield null, which clears the filter.
        items(regions, key = { it.name }) { region: OverviewRegion ->
            RegionChip(
                label = "${region.name} ${region.routeCount}",
                selected = region.name == selectedRegion,
                onClick = { onSelectedRegionChange(region.name.takeIf { it != selectedRegion }) },
            )
        }
    }
}

@Composable
internal fun RegionChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The background is applied before clickable and padding, so the pill fill covers the padded
    // area and the whole pill responds to taps.
    Text(
        text = label,
        modifier = Modifier
            .background(
                if (selected) PtlsColors.brandDark.copy(alpha = 0.92f) else PtlsColors.surfaceCard.copy(alpha = 0.95f),
                PtlsShapes.pill,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) PtlsColors.inverseText else PtlsColors.bodyText,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        maxLines = 1,
    )
}

@Composable
internal fun RouteNamesToggle(
    enabled: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The label flips with the enabled flag, and enabled is passed through as the toggle's
    // selected state.
    OverviewToolToggle(
        if (enabled) "隐藏线路名" else "显示线路名",
        enabled,
        onToggle,
        "overview_names_toggle",
        modifier,
    )
}

@Composable
internal fun OverviewSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The field keeps no text state of its own: each edit goes to onQueryChange, and the caller
    // must pass the new text back as query or typing will have no visible effect.
    OutlinedTextField(
        modifier = modifier
            .fillMaxWidth()
            .testTag("overview_search_field"),
        value = query,
        onValueChange = onQueryChange,
        singleLine = true,
        shape = RoundedCornerShape(18.dp),
        leadingIcon = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "搜索",
            )
        },
        placeholder = { Text(text = "搜索景点、城市、线路") },
    )
}
