/*
 * Drives a two-step navigation picker for a map game target and then asks the caller-supplied
 * prepare function to resolve a navigation. While mode is null, the mode sheet is shown. Route
 * mode starts navigation at once, and the two POI modes open the selection sheet. startNavigation
 * runs prepare in a coroutine and sends the result either straight to launchNavigation or, if it
 * carries a warning, to a confirmation dialog. The loading, error and pendingNavigation states are
 * shared by both sheets and both dialogs. launchNavigation is the last authorization check before
 * onLaunch and onDismiss run.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.talvedor.lushu.android.core.network.userVisibleMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 地图游戏的导航模式流：模式选择 sheet → POI 选点 sheet → 解析导航（带警告则先弹确认框）。
 *
 * [poiPickEnabled] 作为 offline 传给两个 sheet，并参与 [poiPickMax] 的上限计算。
 * [isAuthorized] 为 false 时不发起解析，解析完成后也不会拉起导航。
 */
@Composable
fun MapGameNavigationFlow(
    target: MapGameNavigationTarget,
    poiPickEnabled: Boolean,
    isAuthorized: Boolean,
    onPoiDetail: (String) -> Unit,
    onDismiss: () -> Unit,
    onLaunch: (MapGamePreparedNavigation) -> Unit,
    prepare: suspend (MapGameNavigationMode, List<String>) -> MapGamePreparedNavigation,
) {
    // rememberSaveable：模式、选中 id、截断数按 scopeId 保存，scopeId 切换时重置。
    val mode = rememberSaveable(target.scopeId) { mutableStateOf<MapGameNavigationMode?>(null) }
    // Selected ids are strings kept in pick order and reset whenever scopeId changes.
    val selectedPois = rememberSaveable(target.scopeId) {
        mutableStateOf<List<String>>(emptyList())
    }
    // Non-null only when the combined-mode default selection was cut to the limit, and holds the
    // count before cutting.
    val truncatedFrom = rememberSaveable(target.scopeId) { mutableStateOf<Int?>(null) }
    // These use plain remember, so an in-flight load, error or pending warning does not survive
    // activity recreation the way the saveable selection does.
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val pendingNavigation = remember { mutableStateOf<MapGamePreparedNavigation?>(null) }
    // The coroutine reads this State after prepare suspends, so it sees the latest isAuthorized
    // rather than the value captured at launch.
    val authorizedState = rememberUpdatedState(isAuthorized)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Only POIs whose id parses as a Long are offered, so "42" is kept and "poi-42" is dropped.
    val pickablePois = supportedJourneyPois(target.pois).filter { it.id.toLongOrNull() != null }

    // Any non-null mode shows the selection sheet, and Route never reaches it because that mode
    // skips selection.
    when (val activeMode = mode.value) {
        null -> NavigationModeSheet(
            palette = journeyMapPalette(false),
            primary = pickablePois.isNotEmpty(),
            summary = if (loading.value) "正在准备导航…" else target.summary,
            onRouteNavigation = {
                startNavigation(scope, loading, authorizedState, error, prepare, pendingNavigation, onLaunch, onDismiss, MapGameNavigationMode.Route, emptyList())
            },
            onSelectedPoiNavigation = {
                if (!loading.value) {
                    // Selected-POI mode starts with an empty selection, unlike combined mode,
                    // which is seeded.
                    mode.value = MapGameNavigationMode.SelectedPois
                    selectedPois.value = emptyList()
                    truncatedFrom.value = null
                }
            },
            onCombinedNavigation = {
                if (!loading.value) {
                    // 路线+景点模式按上限预填默认选集，超出时记录截断前的数量。
                    val seed = combinedPoiPickDefault(pickablePois.map { it.id }, poiPickMax(poiPickEnabled, true))
                    mode.value = MapGameNavigationMode.RouteAndPois
                    selectedPois.value = seed.ids
                    truncatedFrom.value = seed.truncatedFromCount
                }
            },
            onDismiss = onDismiss,
            offline = poiPickEnabled,
        )
        else -> {
            // Route-plus-POIs is the only mode that gets a route-ordered list and the combined
            // limit from poiPickMax.
            val withRoute = activeMode == MapGameNavigationMode.RouteAndPois
            val maxPois = poiPickMax(poiPickEnabled, withRoute)
            PoiSelectionSheet(
                palette = journeyMapPalette(false),
                pois = pickablePois,
                selectedIds = selectedPois.value,
                truncatedTotal = truncatedFrom.value,
                max = maxPois,
                offline = poiPickEnabled,
                combinedWithRoute = withRoute,
                routeOrdered = withRoute,
                onToggle = { id ->
                    // 解析进行中冻结选点。
                    if (!loading.value) {
                        // When the limit is reached, togglePoiPick reports hitLimit and the toast
                        // tells the user the maximum.
                        val result = togglePoiPick(selectedPois.value, id, maxPois)
                        selectedPois.value = result.ids
                        if (result.hitLimit) {
                            Toast.makeText(context, poiPickLimitToast(maxPois, poiPickEnabled), Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                onOpenDetail = { id -> if (!loading.value) onPoiDetail(id) },
                onConfirm = {
                    startNavigation(scope, loading, authorizedState, error, prepare, pendingNavigation, onLaunch, onDismiss, mode.value!!, selectedPois.value)
                },
                onDismiss = {
                    if (!loading.value) {
                        // While idle, dismissing goes back to the mode sheet and clears any error,
                        // keeping the saved selection.
                        mode.value = null
                        error.value = null
                    } else {
                        // While a resolve is running, dismissing closes the whole flow instead of
                        // returning to the mode sheet.
                        onDismiss()
                    }
                },
            )
        }
    }

    // This is set only for a prepared navigation with a non-blank warning. Confirming clears it
    // first and then goes through the same authorization guard as the no-warning path.
    pendingNavigation.value?.let { navigation ->
        AlertDialog(
            onDismissRequest = { pendingNavigation.value = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingNavigation.value = null
                    launchNavigation(onLaunch, onDismiss, authorizedState, pendingNavigation, error, navigation)
                }) { Text("继续导航") }
            },
            dismissButton = {
                TextButton(onClick = { pendingNavigation.value = null }) { Text("取消") }
            },
            title = { Text("微信导航风险") },
            text = { Text(navigation.warning.orEmpty()) },
        )
    }

    // Shows failures from prepare and from the authorization guard. Starting a new resolve clears
    // it.
    error.value?.let { message ->
        AlertDialog(
            onDismissRequest = { error.value = null },
            confirmButton = { TextButton(onClick = { error.value = null }) { Text("知道了") } },
            text = { Text(message) },
        )
    }
}

/**
 * Guards against overlapping or unauthorized starts, sets loading for the duration and routes the
 * result to a launch, a warning dialog or an error message.
 */
private fun startNavigation(
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    authorized: androidx.compose.runtime.State<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    prepare: suspend (MapGameNavigationMode, List<String>) -> MapGamePreparedNavigation,
    pendingNavigation: androidx.compose.runtime.MutableState<MapGamePreparedNavigation?>,
    onLaunch: (MapGamePreparedNavigation) -> Unit,
    onDismiss: () -> Unit,
    mode: MapGameNavigationMode,
    selectedPois: List<String>,
) {
    // A second tap while loading is ignored here as well as in the sheet callbacks.
    if (loading.value || !authorized.value) return
    loading.value = true
    error.value = null
    // The coroutine runs in the composition's scope, so leaving the composition cancels it.
    scope.launch {
        try {
            val navigation = prepare(mode, selectedPois)
            // If authorization was lost during prepare, the result is dropped without an error,
            // and finally still clears loading.
            if (!authorized.value) return@launch
            if (navigation.warning.isNullOrBlank()) {
                launchNavigation(onLaunch, onDismiss, authorized, pendingNavigation, error, navigation)
            } else {
                pendingNavigation.value = navigation
            }
        } catch (cancellation: CancellationException) {
            // Rethrowing lets cancellation end the coroutine instead of showing a user error.
            throw cancellation
        } catch (throwable: Exception) {
            // Any other failure is shown with the exception's user-visible message, or the
            // fallback text if it has none.
            error.value = throwable.userVisibleMessage("导航暂时没能准备好，请重试")
        } finally {
            loading.value = false
        }
    }
}

/** 出口守卫：权限已失效时丢弃本次结果并提示，不拉起外部导航。 */
private fun launchNavigation(
    onLaunch: (MapGamePreparedNavigation) -> Unit,
    onDismiss: () -> Unit,
    authorized: androidx.compose.runtime.State<Boolean>,
    pendingNavigation: androidx.compose.runtime.MutableState<MapGamePreparedNavigation?>,
    error: androidx.compose.runtime.MutableState<String?>,
    navigation: MapGamePreparedNavigation,
) {
    // Both the screen's current flag and the navigation's own stillAuthorized check must pass, and
    // failing either replaces the pending dialog with an error.
    if (!authorized.value || !navigation.stillAuthorized()) {
        pendingNavigation.value = null
        error.value = "登录状态或线路权限已变化，请返回线路页刷新"
        return
    }
    // onLaunch runs before onDismiss, so the flow closes only after external navigation has been
    // handed off.
    onLaunch(navigation)
    onDismiss()
}
