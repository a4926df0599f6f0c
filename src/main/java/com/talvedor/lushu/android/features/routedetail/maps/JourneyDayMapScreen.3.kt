package com.talvedor.lushu.android.features.routedetail.maps

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.roundToInt

@Composable
private fun JourneyDayPoiSheet(
    palette: JourneyMapPalette,
    payload: JourneyDayMapPayload,
    dayIndex: Int,
    selectedIds: MutableState<List<String>>,
    context: Context,
    pickMode: MutableState<Boolean>,
    onPoiTap: (String) -> Unit,
    showSheet: MutableState<Boolean>,
    model: JourneyDayMapViewModel,
    routeId: String,
    dayId: String,
    locationPermissionGranted: () -> Boolean,
    panelExpanded: MutableState<Boolean>,
    pickLimit: MutableState<Int?>,
) {
    // Keep only POIs whose id is numeric.
    val pois = supportedJourneyPois(payload.poiPoints).filter { it.id.toLongOrNull() != null }
    val selected = selectedPoiIds(selectedIds)
    // The callbacks read selectedIds, pickMode and panelExpanded again when they fire, so a tap
    // acts on the current state rather than on the values this composition saw.
    PoiSelectionSheet(
        palette = palette,
        pois = pois,
        selectedIds = selected,
        pickLimit = pickLimit(pickLimit),
        dayIndex = dayIndex,
        isPickMode = readPickModeFlag(pickMode),
        isPanelExpanded = readPoiPanelFlag(panelExpanded),
        onTogglePoi = { id ->
            val toggle = togglePoiPick(
                selectedIds = selectedPoiIds(selectedIds),
                poiId = id,
                dayIndex = dayIndex,
            )
            setSelectedPoiIds(selectedIds, toggle.ids)
            if (toggle.hitLimit) {
                // The ids are stored even when the limit is hit; the toast only reports it.
                Toast.makeText(context, poiPickLimitToast(dayIndex, readPickModeFlag(pickMode)), Toast.LENGTH_SHORT).show()
            }
        },
        onViewDetail = onPoiTap,
        onGenerateRoute = {
            setPoiSheetOpen(showSheet, false)
            model.prepareNavigation(
                routeId = routeId,
                dayId = dayId,
                poiIds = selectedPoiIds(selectedIds),
                locationPermissionGranted = locationPermissionGranted(),
                poiPanelOpen = readPoiPanelFlag(panelExpanded),
            )
        },
        onDismiss = { setPoiSheetOpen(showSheet, false) },
    )
}

/**
 * For example, a 400dp screen with a 100dp pill gives 400 − 36 − 100 = 264dp, never less than
 * 160dp.
 */
fun journeyTopPillMaxWidth(
    screenWidth: Dp,
    metricPillWidth: Dp,
): Dp = (screenWidth - 14.dp - 14.dp - 8.dp - metricPillWidth).coerceAtLeast(160.dp)

val LOCATION_BANNER_GAP: Dp = 0.dp
val LOCKED_RAIL_GAP: Dp = 0.dp

/**
 * A hidden or not yet measured banner takes no space and adds no gap.
 */
fun locationBannerStackHeight(visible: Boolean, measuredBanner: Dp): Dp =
    if (!visible || measuredBanner <= 0.dp) 0.dp else measuredBanner + LOCATION_BANNER_GAP

fun lockedRailStackHeight(visible: Boolean, measuredRail: Dp): Dp =
    if (!visible || measuredRail <= 0.dp) 0.dp else measuredRail + LOCKED_RAIL_GAP

fun journeyDayBottomSafeArea(
    measuredPanel: Dp,
    poiPanelExpanded: Boolean,
    hasLockedDays: Boolean,
    hasPois: Boolean,
): Dp = when {
    // A measured panel height wins only when there are POIs and the panel has been measured; until
    // then the fixed heights stand in by state.
    hasPois && measuredPanel > 0.dp -> measuredPanel
    poiPanelExpanded -> 410.dp
    hasLockedDays -> 230.dp
    hasPois -> 170.dp
    else -> 72.dp
}

/**
 * Locale.ROOT keeps a "." decimal point on every device, so 1234.6 m and 12.36 km give "1235 米 ·
 * 12.4 公里".
 */
fun journeyElevationFocusTitle(elevationM: Double, distanceKm: Double): String =
    "${elevationM.roundToInt()} 米 · ${"%.1f".format(Locale.ROOT, distanceKm)} 公里"
