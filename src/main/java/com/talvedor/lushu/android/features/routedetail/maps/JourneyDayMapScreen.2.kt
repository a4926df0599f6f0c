package com.talvedor.lushu.android.features.routedetail.maps

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.talvedor.lushu.android.core.map.MapCameraRequest
import com.talvedor.lushu.android.core.map.PoiVisualSpec
import com.talvedor.lushu.android.features.routedetail.elevation.DayMapElevationPresentation
import com.talvedor.lushu.android.features.routedetail.elevation.RouteElevationPoint
import com.talvedor.lushu.android.features.routedetail.elevation.RouteElevationSelection
import com.talvedor.lushu.android.features.routedetail.elevation.RouteElevationViewModel
import com.talvedor.lushu.android.ui.components.LocationPermissionPrimerStore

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
        onNavigate(); return
    }
    setNavigationModesVisible(state, true)
}

private fun poiPickVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setPoiPickVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedPoiIds(state: MutableState<List<String>>): List<String> = state.value

private fun truncatedCount(state: MutableState<Int?>): Int? = state.value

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
    // Details need either a connection or cached data. Without both, the tap only shows a toast
    // and the selection is left unchanged.
    if (!online && !cached) {
        Toast.makeText(context, "点位详情需联网，恢复网络后查看", Toast.LENGTH_SHORT).show(); return
    }
    onSelect(id)
}

// A second tap on the already selected POI opens it; otherwise the tap only selects it.
private fun onPoiSelected(onSelect: (String) -> Unit, selectedPoiId: MutableState<String>, selectionVersion: MutableState<Long>, visualSpecVisible: MutableState<Boolean>, poiDetailOpen: MutableState<Boolean>, id: String) {
    if (selectedPoiId.value == id) { onSelect(id); return }
    // Picking a different POI bumps selectionVersion and closes both the visual spec and the
    // detail view, so neither keeps showing the previous POI. Only a repeat tap on the same id
    // reaches onSelect.
    selectedPoiId.value = id; selectionVersion.value += 1; visualSpecVisible.value = false; poiDetailOpen.value = false
}

private fun DisposableEffectScope.observeResume(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    model: JourneyDayMapViewModel,
    dayNumber: Int,
    locationDeniedState: MutableState<Boolean>,
    locationGrantedState: MutableState<Boolean>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // The denied-state flag is refreshed on every resume, whether or not the permission
            // changed.
            setLocationDeniedShown(locationDeniedState, LocationPermissionPrimerStore.shouldShowDeniedState(context))
            val granted = mapToolLocationGranted(context)
            // Permission can change in system settings while the screen is paused, so it is
            // re-read on every resume. The toast fires only on the switch to granted, not on each
            // resume while it stays granted.
            if (granted != locationGranted(locationGrantedState)) {
                setLocationGranted(locationGrantedState, granted)
                if (granted) {
                    Toast.makeText(context, "定位已开启", Toast.LENGTH_SHORT).show()
                }
            }
            // Offline data is revalidated on every resume, regardless of the permission outcome.
            model.revalidateOfflineOnResume(dayNumber)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a stale observer, holding old states and the old
    // dayNumber, from running on later resumes.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private fun elevationPoint(state: MutableState<RouteElevationPoint>): RouteElevationPoint = state.value

private fun elevationCardVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setElevationCardVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun requestLocationPermission(
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
    primerVisible: MutableState<Boolean>,
) {
    // The primer is hidden before the system dialog launches, so the two never show together.
    setPermissionPrimerVisible(primerVisible, false)
    // Fine and coarse are requested in one launch. On Android 12 and later the user may grant only
    // approximate location.
    launcher.launch(arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"))
}

private fun deferLocationPermission(context: Context, primerVisible: MutableState<Boolean>) {
    setPermissionPrimerVisible(primerVisible, false)
    LocationPermissionPrimerStore.markDeferred(context)
}

private fun stepDay(
    currentIndex: Int,
    onSelectDay: (JourneyDaySwitchDay) -> Unit,
    days: State<List<JourneyDaySwitchDay>>,
    forward: Boolean,
) {
    // A null target leaves the current day selected.
    val day = JourneyDaySwitchMapper.stepTarget(switchDays(days), currentIndex, forward)
    if (day != null) {
        onSelectDay(day)
    }
}

private fun dismissDialogAndRun(action: () -> Unit, dialogState: MutableState<Boolean>) {
    // The dialog is hidden before the action runs. If the action shows a dialog again, that later
    // write stands.
    setDialogVisible(dialogState, false)
    action()
}

@Composable
private fun ElevationCardContent(
    dayNumber: Int,
    dayTitle: String,
    presentation: DayMapElevationPresentation,
    palette: JourneyMapPalette,
    cardVisible: MutableState<Boolean>,
    elevationModel: RouteElevationViewModel,
    elevationPointState: MutableState<RouteElevationPoint>,
) {
    val card = presentation.card
    // The callbacks are remembered against the state and model they capture. That keeps the same
    // lambda instances across recompositions instead of handing the card new ones each time.
    val onClose = remember(cardVisible) {
        { setElevationCardVisible(cardVisible, false) }
    }
    val onSelect = remember(elevationModel) {
        { it: RouteElevationSelection -> elevationModel.select(it, true) }
    }
    val onPoint = remember(elevationPointState) {
        { point: RouteElevationPoint -> setElevationPoint(elevationPointState, point) }
    }
    DayMapElevationCard(dayNumber, dayTitle, card, palette, onClose, onSelect, onPoint)
}

private fun startNavigation(
    model: JourneyDayMapViewModel,
    fromId: String,
    toId: String,
    extendedLimit: () -> Boolean,
    navigationModesState: MutableState<Boolean>,
) {
    setNavigationModesVisible(navigationModesState, false)
    // Navigation starts straight from fromId to toId with no intermediate POIs.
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
    setNavigationModesVisible(navigationModesState, false)
    // Clearing the ids and the truncation count keeps a previous pick from carrying into a pick
    // that excludes POIs.
    setSelectedPoiIds(selectedIdsState, emptyList())
    setTruncatedCount(truncatedState, null)
    setPoiPickIncludesPois(includesPoisState, false)
    // The extended flag is read once when the pick opens and stored. A later change to the limit
    // does not alter an open pick.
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
    // extendedLimit is read once, so the cap passed to poiPickMax and the stored extended flag
    // always agree.
    val extended = extendedLimit()
    // The default selection is built from pickable ids under the poiPickMax cap. Its ids and
    // truncatedFromCount are stored together so the count always describes this default.
    val pickDefault = combinedPoiPickDefault(pickable.map { it.id }, poiPickMax(extended, true))
    setSelectedPoiIds(selectedIdsState, pickDefault.ids)
    setTruncatedCount(truncatedState, pickDefault.truncatedFromCount)
    setPoiPickIncludesPois(includesPoisState, true)
    setPoiPickExtended(extendedState, extended)
    // Visibility is set last, after the ids, count and flags, so the pick opens with its state
    // already filled in.
    setPoiPickVisible(pickVisibleState, true)
}
