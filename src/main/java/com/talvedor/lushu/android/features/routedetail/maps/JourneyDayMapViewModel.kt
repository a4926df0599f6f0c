/*
 * Drives the day map screen. load builds a dedupe key and a token-bound identity, then runs a
 * JourneyDayMapLoad that fetches online, falls back to the downloaded offline package, and
 * publishes a UiState only if its generation is still current. revalidateOffline rechecks maps
 * shown from the offline package and locks the map when access is gone, bumping the load
 * generation so stale loads are dropped. prepareNavigation builds navigation points online,
 * preferring points built from the loaded payload, and falls back to offline points on
 * connectivity failures. The load and recheck paths coordinate through three StateFlows and the
 * plain counters below.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.map.MapPerfLog
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.canTryDownloadedContent
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import com.talvedor.lushu.android.core.network.isOfflineFailure
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.routedetail.access.RouteMapAccessPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The internal constructor lets the access check used by revalidateOffline and the starting state
 * be injected.
 */
class JourneyDayMapViewModel internal constructor(
    application: Application,
    private val offlineAccessAllowed: suspend (guideId: Int) -> Boolean,
    initialState: UiState = UiState.Idle,
) : AndroidViewModel(application) {

    // 默认用离线包解锁态来复查离线日地图的访问权限
    constructor(application: Application) : this(
        application,
        { guideId: Int -> JourneyDayMapViewModelReadyCheck(application)(guideId) },
    )

    /**
     * Only one screen state holds at a time. Loaded.fromOfflinePackage gates offline rechecks and
     * decides whether a shown map may be kept across reloads.
     */
    sealed interface UiState {
        data object Idle : UiState
        data object Loading : UiState
        data class Locked(val message: String) : UiState
        data object NoTrack : UiState
        data class Loaded(
            val payload: JourneyDayMapPayload,
            val poiMessage: String? = null,
            val fromOfflinePackage: Boolean = false,
        ) : UiState
        data class Failed(val message: String, val isOffline: Boolean = false) : UiState
    }

    private val _uiState = MutableStateFlow(initialState)
    val uiState: StateFlow<UiState> = _uiState

    /**
     * True while an offline recheck that asked for a spinner is running. It is cleared when that
     * check finishes or when a load supersedes it.
     */
    private val _offlineAccessRefreshing = MutableStateFlow(false)
    val offlineAccessRefreshing: StateFlow<Boolean> = _offlineAccessRefreshing

    private val _navigationAction = MutableStateFlow(JourneyNavigationActionState())
    val navigationAction: StateFlow<JourneyNavigationActionState> = _navigationAction

    /**
     * Bumped by each load that actually starts and when offline access is lost. A
     * JourneyDayMapLoad writes state only while its captured value still matches.
     */
    private var loadGeneration: Long = 0
    /**
     * Key of the last load that settled or was skipped. The same key without force makes load a
     * no-op. It is reset to null on lost access so the next load runs.
     */
    private var loadedKey: String? = null
    /**
     * Uses the same generation scheme for offline rechecks. offlineAccessChecking makes a second
     * request join the running check instead of starting another.
     */
    private var offlineAccessGeneration: Long = 0
    private var offlineAccessChecking = false
    /**
     * Identity of the shown online-loaded map, or null when the shown state came from anywhere
     * else.
     */
    private var onlineLoadedIdentity: String? = null

    /**
     * The resume variant shows the refreshing spinner, while the visible variant rechecks
     * silently.
     */
    fun revalidateOfflineOnResume(guideId: Int) {
        revalidateOffline(guideId, true)
    }

    fun revalidateOfflineWhileVisible(guideId: Int) {
        revalidateOffline(guideId, false)
    }

    // 联网生成导航点；网络不通时改用离线包里的点位
    fun prepareNavigation(
        mainJourneyId: String?,
        dateId: String?,
        selectedPoiIds: List<String>,
        offline: Boolean = false,
        combined: Boolean = false,
    ) {
        // Ignores taps while a request is outstanding, since only a result or
        // consumeNavigationAction replaces this state.
        if (_navigationAction.value.isLoading) return
        if (offline) {
            // The offline branch counts raw distinct strings here, before offlineNavigationAction
            // trims and drops blanks.
            if (selectedPoiIds.distinct().size > 14) {
                _navigationAction.value = JourneyNavigationActionState(false, null, "自选点最多选择 14 个")
                return
            }
            _navigationAction.value = offlineNavigationAction(selectedPoiIds, combined)
            return
        }
        val mainJourneyIdInt = mainJourneyId?.toIntOrNull()
        if (mainJourneyIdInt == null) {
            _navigationAction.value = JourneyNavigationActionState(
                false,
                null,
                "这条线路的导航信息不完整，请返回线路页刷新后再试",
            )
            return
        }
        if (dateId.isNullOrBlank()) {
            _navigationAction.value = JourneyNavigationActionState(
                false,
                null,
                "这条线路的导航信息不完整，请返回线路页刷新后再试",
            )
            return
        }
        // Ids that do not parse as Long are dropped silently, so ["3","x","3"] sends [3].
        val poiIds = selectedPoiIds
            .mapNotNull { it.toLongOrNull() }
            .distinct()
        if (poiIds.size > 14) {
            _navigationAction.value = JourneyNavigationActionState(false, null, "自选点最多选择 14 个")
            return
        }

        // Publishing isLoading before launching is what the guard at the top relies on.
        _navigationAction.value = JourneyNavigationActionState(isLoading = true)
        viewModelScope.launch {
            val result = runCatching {
                val response = ApiClient.service(getApplication()).generateNavigationPoints(
                    JourneyNavigationContract.payload(
                        mainJourneyId = mainJourneyIdInt,
                        dateId = dateId,
                        selectedPoiIds = poiIds,
                    ),
                )
                // Expired-token codes are rethrown as BackendFailureException, so
                // navigationFailureMessage yields null for them.
                if (response.code in AppConfig.TOKEN_EXPIRED_CODES) {
                    throw BackendFailureException(response.code, response.displayMessage)
                }
                if (!response.isSuccess) error(response.displayMessage)
                // 已加载的日地图优先在本地拼导航点，否则用服务端返回的点位
                val localPoints = (_uiState.value as? UiState.Loaded)?.payload?.let { payload ->
                    onlineLocalNavigationPoints(
                        payload.polyline,
                        payload.poiPoints,
                        poiIds.map { it.toString() },
                        combined,
                    )
                }
                val navPoints = localPoints ?: JourneyNavigationContract.points(response.data)
                // Fewer than two points cannot form a route, so this goes through onFailure like
                // any other error.
                if (navPoints.size < 2) error("导航路线的点位不够，没能生成")
                // Pairs the points with an optional tip, read from tipMessage or else routeTip in
                // the response data.
                navPoints to (
                    JsonUtils.string(response.data, "tipMessage")
                        ?: JsonUtils.string(response.data, "routeTip")
                )
            }
            val next = result.fold(
                onSuccess = { (points, tipMessage) ->
                    JourneyNavigationActionState(false, points, tipMessage)
                },
                onFailure = { error ->
                    if (error.isNavigationConnectivityFailure()) {
                        // Offline failures and timeouts fall back to offline points, using the
                        // original string ids rather than the parsed Longs.
                        offlineNavigationAction(selectedPoiIds, combined)
                    } else {
                        JourneyNavigationActionState(false, null, navigationFailureMessage(error))
                    }
                },
            )
            _navigationAction.value = next
        }
    }

    /**
     * Builds points only from the current Loaded payload. With no Loaded state, or fewer than two
     * points, it returns the not-enough-points message.
     */
    private fun offlineNavigationAction(selectedPoiIds: List<String>, combined: Boolean): JourneyNavigationActionState {
        val selectedCount = selectedPoiIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .size
        // A non-null message from offlineSelectionOverLimitMessage for the cleaned count and
        // combined flag ends here.
        val selectedOverMessage = offlineSelectionOverLimitMessage(selectedCount, combined)
        if (selectedOverMessage != null) {
            return JourneyNavigationActionState(false, null, selectedOverMessage)
        }
        val localPoints = (_uiState.value as? UiState.Loaded)?.payload?.let { payload ->
            offlineJourneyNavigationPoints(
                payload.polyline,
                payload.poiPoints,
                selectedPoiIds,
                combined,
            )
        }
        return if (localPoints != null && localPoints.size >= 2) {
            JourneyNavigationActionState(false, localPoints, null, true)
        } else {
            JourneyNavigationActionState(false, null, "导航路线的点位不够，没能生成")
        }
    }

    /**
     * Resets to the default state once the screen has handled a result or message.
     */
    fun consumeNavigationAction() {
        _navigationAction.value = JourneyNavigationActionState()
    }

    // 当前 token 的指纹；读取失败时为 null
    private fun currentTokenIdentity(): Int? = runCatching {
        // Only the hash is kept, so identities compare tokens without holding the token. A throw
        // from the store disables identity-based retention in load.
        TokenStore.shared(getApplication()).readToken().hashCode()
    }.getOrNull()

    fun load(
        guideId: Int,
        mainJourneyId: String?,
        journeyId: String,
        dateId: String?,
        journeyType: Int,
        policy: RouteMapAccessPolicy,
        networkAvailable: Boolean,
        force: Boolean = false,
    ) {
        // For guide 12, main journey "5", journey "34", date "7", type 1, flags true/false/false
        // and network up, the key is 12:5:34:7:1:true:false:false:true.
        val key = "$guideId:$mainJourneyId:$journeyId:$dateId:$journeyType:${policy.hasFullAccess}:${policy.hasDayAccess}:${policy.isPreviewDay}:$networkAvailable"
        if (!force && loadedKey == key) return
        val tokenIdentity = currentTokenIdentity()
        // Without a readable token there is no identity, which turns off both the offline keep and
        // the retained online map below.
        val identity = if (tokenIdentity != null) {
            dayMapIdentity(guideId, mainJourneyId, journeyId, dateId, journeyType, policy, tokenIdentity)
        } else {
            null
        }
        // Treated as offline if either the caller's flag or the system reports no usable internet.
        val offlineLoad = !networkAvailable || !getApplication<Application>().hasUsableInternetNetwork()

        // 无网时，同一身份下联网加载过的日地图保持不动
        val keepOnlineForOffline = shouldKeepOnlineDayMapWhenOffline(
            offlineLoad,
            (_uiState.value as? UiState.Loaded)?.fromOfflinePackage,
            onlineLoadedIdentity,
            identity,
        )
        // Records the key so repeat calls stay no-ops, but leaves state, generations and any
        // running load untouched.
        if (keepOnlineForOffline) {
            loadedKey = key
            return
        }

        // 作废进行中的离线权限复查
        offlineAccessGeneration++
        offlineAccessChecking = false
        _offlineAccessRefreshing.value = false

        // Every load past this point supersedes earlier ones, including the locked case, so an
        // older load's late result cannot overwrite Locked.
        loadGeneration++
        val generation = loadGeneration
        if (!policy.canLoadDailyPath) {
            loadedKey = key
            _navigationAction.value = JourneyNavigationActionState()
            _uiState.value = UiState.Locked(policy.lockedMessage)
            return
        }
        // 同一身份下联网加载过的日地图在刷新期间继续显示
        val saved = (_uiState.value as? UiState.Loaded)
            ?.takeIf { !force && !it.fromOfflinePackage && identity != null && onlineLoadedIdentity == identity }
        // Without a retained map the screen shows Loading. With one, the old map stays visible
        // until the new result arrives.
        if (saved == null) {
            _uiState.value = UiState.Loading
        }
        viewModelScope.launch {
            JourneyDayMapLoad(
                generation, key, identity, saved, policy, networkAvailable, this@JourneyDayMapViewModel,
                guideId, mainJourneyId, journeyId, dateId, journeyType,
            ).run()
        }
    }

    private fun revalidateOffline(guideId: Int, showLoading: Boolean) {
        // Only a map shown from the offline package is rechecked. Online and non-Loaded states
        // return at once.
        val loaded = _uiState.value as? UiState.Loaded ?: return
        if (!loaded.fromOfflinePackage) return
        // A running check is joined rather than restarted, though a resume call can still turn on
        // its spinner.
        if (offlineAccessChecking) {
            if (showLoading) _offlineAccessRefreshing.value = true
            return
        }
        offlineAccessGeneration++
        val generation = offlineAccessGeneration
        offlineAccessChecking = true
        if (showLoading) _offlineAccessRefreshing.value = true

        viewModelScope.launch {
            val currentAccess = try {
                offlineAccessAllowed(guideId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w("DayMapAccess", "Offline recheck failed: ${error::class.java.simpleName}")
                false
            }

            // A newer check or a load has taken over and owns the flags, so they are left as they
            // are.
            if (generation != offlineAccessGeneration) return@launch
            val current = _uiState.value
            // The state is reread after suspending because a load may have replaced the offline
            // map meanwhile.
            if (current is UiState.Loaded && current.fromOfflinePackage && !currentAccess) {
                // 失去离线权限：作废进行中的加载并锁住地图
                loadGeneration++
                loadedKey = null
                _navigationAction.value = JourneyNavigationActionState()
                _uiState.value = UiState.Locked("暂时没能确认你是否已解锁这条线路，请联网后返回线路页刷新再试。")
            }
            offlineAccessChecking = false
            _offlineAccessRefreshing.value = false
        }
    }

    /**
     * Holds one load's inputs and the generation captured at start. Every write back to the view
     * model goes through guard.
     */
    private class JourneyDayMapLoad(
        private val generation: Long,
        private val key: String,
        private val identity: String?,
        private val retainedOnline: UiState.Loaded?,
        private val policy: RouteMapAccessPolicy,
        private val networkAvailable: Boolean,
        private val viewModel: JourneyDayMapViewModel,
        private val guideId: Int,
        private val mainJourneyId: String?,
        private val journeyId: String,
        private val dateId: String?,
        private val journeyType: Int,
    ) {
        suspend fun run() {
            // Rechecks connectivity at run time in addition to the flag captured by load.
            if (!networkAvailable || !viewModel.getApplication<Application>().hasUsableInternetNetwork()) {
                val offline = withContext(Dispatchers.IO) { OfflinePayloadLoader(viewModel, guideId, journeyType, journeyId)() }
                if (offline != null) {
                    guard { loadedKey = key; _uiState.value = UiState.Loaded(offline, fromOfflinePackage = true) }
                    return
                }
                // With no package, this keeps the retained online map if there is one, otherwise
                // it shows Failed marked offline. onlineLoadedIdentity is not touched on this
                // branch.
                guard {
                    loadedKey = key
                    _uiState.value = retainedOnline
                        ?: UiState.Failed("没有网络，这部分内容也还没下载。联网后再试，或提前下载离线内容。", true)
                }
                return
            }
            val perf = MapPerfLog.now()
            val loaded = runCatching {
                withContext(Dispatchers.Default) {
                    JourneyDayMapResultLoader(viewModel, policy, journeyType, journeyId, mainJourneyId, dateId, guideId).load()
                }
            }
            MapPerfLog.step("dayMap.load", perf, if (loaded.isSuccess) "ok" else "failed")
            val nextState = loaded.fold(
                onSuccess = { UiState.Loaded(it.first, poiMessage = it.second) },
                onFailure = { error ->
                    if (journeyPathFailureKind(error) == JourneyPathFailureKind.NoTrack) {
                        UiState.NoTrack
                    } else {
                        val offline = withContext(Dispatchers.IO) {
                            OfflinePayloadLoader(viewModel, guideId, journeyType, journeyId)()
                        }
                        if (offline != null) {
                            UiState.Loaded(offline, fromOfflinePackage = true)
                        } else {
                            UiState.Failed(
                                error.userVisibleMessage("路线加载失败"),
                                error.isOfflineFailure(),
                            )
                        }
                    }
                },
            )
            // Restores the retained online map only when the result is Failed and the error looks
            // like connectivity: not a backend failure, and either downloaded content applies or
            // the device has no internet.
            val stableState = stateAfterOnlineReload(
                next = nextState,
                retained = retainedOnline,
                nextFailed = nextState is UiState.Failed,
                connectivityFailure = loaded.exceptionOrNull()?.let { error ->
                    error !is BackendFailureException &&
                        (error.canTryDownloadedContent() ||
                            !viewModel.getApplication<Application>().hasUsableInternetNetwork())
                } == true,
            )
            guard {
                loadedKey = key
                // Set only for an online Loaded result, retained maps included, so a later offline
                // load can keep showing it.
                onlineLoadedIdentity = identity?.takeIf {
                    stableState is UiState.Loaded && !stableState.fromOfflinePackage
                }
                _uiState.value = stableState
            }
        }

        /**
         * Drops the writes of a load superseded by a newer load or by lost offline access.
         */
        private inline fun guard(block: JourneyDayMapViewModel.() -> Unit) {
            if (generation == viewModel.loadGeneration) viewModel.block()
        }
    }
}
