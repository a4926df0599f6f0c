package com.talvedor.lushu.android.features.routedetail.maps

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.map.MapPerfLog
import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.core.network.canTryDownloadedContent
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.offline.OfflineRouteOverviewSource
import com.talvedor.lushu.android.features.routedetail.access.RouteMapAccessPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RouteOverviewMapViewModel(
    application: Application,
    private val offlineAccessAllowed: suspend (Int) -> Boolean,
    initialState: UiState = UiState.Idle,
) : AndroidViewModel(application) {
    /**
     * The single-argument form is used when the view model is created from the Application only.
     * It wires in the default offline access check.
     */
    constructor(application: Application) : this(
        application = application,
        offlineAccessAllowed = defaultOfflineAccessCheck(application),
    )

    private companion object {
        const val NICHE_LOG_TAG = "MapGameNiche"
    }

    /**
     * Loaded holds the overview, the optional selected-day overlay, and per-section messages.
     * fromOfflinePackage marks content that offline revalidation may lock.
     */
    sealed interface UiState {
        data object Idle : UiState
        data object Loading : UiState

        data class Loaded(
            val payload: JourneyDayMapPayload,
            val nicheNavigationJourneyId: String? = null,
            val nicheItems: List<MapGameNicheItem> = emptyList(),
            val recommendedDays: List<MapGameDay> = emptyList(),
            val selectedDay: MapGameDay? = null,
            val selectedDayPayload: JourneyDayMapPayload? = null,
            val dayLoading: Boolean = false,
            val dayMessage: String? = null,
            val poiMessage: String? = null,
            val poiRetrying: Boolean = false,
            val nicheMessage: String? = null,
            val fromOfflinePackage: Boolean = false,
            val overviewDaySegments: List<Pair<Int, List<DoubleArray>>> = emptyList(),
        ) : UiState

        data class Failed(val message: String) : UiState

        data object NoTrack : UiState

        data class Locked(val message: String) : UiState
    }

    private val _uiState = MutableStateFlow(initialState)
    val uiState: StateFlow<UiState> = _uiState

    private val _offlineAccessRefreshing = MutableStateFlow(false)
    val offlineAccessRefreshing: StateFlow<Boolean> = _offlineAccessRefreshing

    private var loadGeneration = 0L
    private var loadedKey: String? = null
    private var dayRequestKey: String? = null
    private var offlineAccessGeneration = 0L
    private var offlineAccessChecking = false
    private var onlineLoadedIdentity: String? = null

    /**
     * On resume the refresh flag is raised so the screen can wait for the recheck. While visible,
     * the recheck runs without it.
     */
    fun revalidateOfflineOnResume(guideId: Int) {
        revalidateOffline(guideId, blockWhileChecking = true)
    }

    fun revalidateOfflineWhileVisible(guideId: Int) {
        revalidateOffline(guideId, blockWhileChecking = false)
    }

    private fun revalidateOffline(
        guideId: Int,
        blockWhileChecking: Boolean,
    ) {
        val currentLoaded = _uiState.value as? UiState.Loaded ?: return
        if (!currentLoaded.fromOfflinePackage) return
        // Only one recheck runs at a time. A blocking caller still raises the refresh flag, and
        // the running check clears it when it finishes.
        if (offlineAccessChecking) {
            if (blockWhileChecking) {
                _offlineAccessRefreshing.value = true
            }
            return
        }

        val accessGeneration = offlineAccessGeneration + 1
        offlineAccessGeneration = accessGeneration
        offlineAccessChecking = true
        if (blockWhileChecking) {
            _offlineAccessRefreshing.value = true
        }

        // Any failure of the access check counts as no access, so the map locks instead of staying
        // open without confirmation.
        viewModelScope.launch {
            val hasAccess = try {
                offlineAccessAllowed(guideId)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                Log.w("MapGameAccess", "Offline recheck failed: ${exception.javaClass.simpleName}")
                false
            }
            // A newer load or recheck has taken over.
            if (accessGeneration != offlineAccessGeneration) return@launch

            val latest = _uiState.value as? UiState.Loaded
            // Locking applies only if the screen still shows offline content. A map replaced by an
            // online load is left alone.
            if (latest?.fromOfflinePackage == true && !hasAccess) {
                // Bumping loadGeneration discards in-flight loads. Clearing loadedKey lets the
                // next load call run instead of being skipped as a repeat.
                loadGeneration += 1
                loadedKey = null
                dayRequestKey = null
                _uiState.value = UiState.Locked(
                    "暂时没能确认你是否已解锁这条线路，请联网后返回线路页刷新再试。",
                )
            }
            offlineAccessChecking = false
            _offlineAccessRefreshing.value = false
        }
    }

    /**
     * Reloads are skipped when the request key matches the last completed one, unless force is
     * set. Every path that ends a load records the key, so a repeated call with the same guide,
     * journey, access level and network flag does nothing.
     */
    fun load(
        guideId: Int,
        mainJourneyId: String?,
        policy: RouteMapAccessPolicy,
        networkAvailable: Boolean,
        force: Boolean = false,
    ) {
        val app = getApplication<Application>()
        val requestKey = "$guideId:$mainJourneyId:${policy.hasFullAccess}:$networkAvailable"
        if (!force && loadedKey == requestKey) return

        // Only a hash of the token is kept. A missing token hashes to 0. A failed token read
        // leaves entitlementKey null, and then an online map can never be kept or retained.
        val entitlementKey = runCatching {
            TokenStore.shared(app).readToken()?.hashCode() ?: 0
        }.getOrNull()?.let { tokenHash ->
            "$guideId:$mainJourneyId:${policy.hasFullAccess}:${policy.canLoadOverviewPath}:$tokenHash"
        }
        val callerMarkedOffline = !networkAvailable || !app.hasUsableInternetNetwork()
        val currentLoaded = _uiState.value as? UiState.Loaded
        // While offline, an online map loaded under the same entitlement stays on screen.
        // Recording the key here stops repeated offline calls from reaching this check again.
        if (shouldKeepOnlineDayMapWhenOffline(
                allowOfflinePackage = callerMarkedOffline,
                fromOfflinePackage = currentLoaded?.fromOfflinePackage,
                loadedEntitlementKey = onlineLoadedIdentity,
                entitlementKey = entitlementKey,
            )
        ) {
            loadedKey = requestKey
            return
        }

        // Bumping offlineAccessGeneration makes any running recheck drop its result, so it cannot
        // lock a map this load is about to replace.
        offlineAccessGeneration += 1
        offlineAccessChecking = false
        _offlineAccessRefreshing.value = false
        // Each load takes a new generation. Results from older launches compare unequal and are
        // thrown away.
        val generation = ++loadGeneration
        if (!policy.canLoadOverviewPath) {
            loadedKey = requestKey
            _uiState.value = UiState.Locked(policy.lockedMessage)
            return
        }
        if (mainJourneyId.isNullOrBlank()) {
            loadedKey = requestKey
            _uiState.value = UiState.Failed("这条线路的总览地图还没准备好，请稍后再试")
            return
        }

        // An online map for the same entitlement stays visible while reloading.
        val retainedOnline = (_uiState.value as? UiState.Loaded)
            ?.takeIf { loaded ->
                !force &&
                    !loaded.fromOfflinePackage &&
                    entitlementKey != null &&
                    onlineLoadedIdentity == entitlementKey
            }

        if (retainedOnline == null) {
            _uiState.value = UiState.Loading
        }
        viewModelScope.launch {
            // Network state is read again inside the coroutine, because it may have changed since
            // the synchronous check above.
            val callerMarkedOffline = !networkAvailable || !app.hasUsableInternetNetwork()
            if (callerMarkedOffline) {
                val offline = readOffline(guideId, mainJourneyId)
                if (generation != loadGeneration) return@launch
                loadedKey = requestKey
                _uiState.value = offline ?: retainedOnline ?: UiState.Failed(
                    "没有网络，这部分内容也还没下载。联网后再试，或提前下载离线内容。",
                )
                return@launch
            }

            val onlineStartedAtMs = MapPerfLog.now()
            val onlineResult = runCatching {
                withContext(Dispatchers.Default) {
                    fetchOverview(mainJourneyId, guideId)
                }
            }
            MapPerfLog.step(
                stage = "overview.load",
                startedAtMs = onlineStartedAtMs,
                details = if (onlineResult.isSuccess) "ok" else "failed",
            )
            val onlineFailure = onlineResult.exceptionOrNull()
            // Offline content is read only when the online fetch failed. A BackendFailureException
            // means the server did answer, so its message is shown instead. A failure that
            // canTryDownloadedContent rejects also skips offline content while a usable network
            // exists.
            val offline = if (onlineFailure == null ||
                onlineFailure is BackendFailureException ||
                !canTryDownloadedContent(onlineFailure) && app.hasUsableInternetNetwork()
            ) {
                null
            } else {
                readOffline(guideId, mainJourneyId)
            }
            if (generation != loadGeneration) return@launch
            loadedKey = requestKey
            // When a transport-style failure has no offline fallback, the previously shown online
            // map is restored instead of an error.
            if (offline == null &&
                retainedOnline != null &&
                onlineFailure != null &&
                onlineFailure !is BackendFailureException &&
                (canTryDownloadedContent(onlineFailure) || !app.hasUsableInternetNetwork())
            ) {
                _uiState.value = retainedOnline
                return@launch
            }
            // The identity is recorded only for a successful online result. Offline or failed
            // results clear it, so a later offline load will not keep them as an online map.
            onlineLoadedIdentity = if (offline == null && onlineResult.isSuccess) {
                entitlementKey
            } else {
                null
            }
            _uiState.value = when {
                offline != null -> offline
                onlineFailure == null -> onlineResult.getOrThrow().let { loaded ->
                    UiState.Loaded(
                        payload = loaded.payload,
                        nicheNavigationJourneyId = loaded.nicheNavigationJourneyId,
                        nicheItems = loaded.nicheItems,
                        recommendedDays = loaded.recommendedDays,
                        dayMessage = loaded.dayMessage,
                        poiMessage = loaded.poiMessage,
                        nicheMessage = loaded.nicheMessage,
                        overviewDaySegments = loaded.daySegments,
                    )
                }

                journeyPathFailureKind(onlineFailure) == JourneyPathFailureKind.NoTrack -> UiState.NoTrack

                else -> UiState.Failed(userVisibleMessage(onlineFailure, "沿途游玩加载失败"))
            }
        }
    }

    private suspend fun readOffline(
        guideId: Int,
        mainJourneyId: String,
    ): UiState.Loaded? = withContext(Dispatchers.IO) {
        OfflineRouteOverviewSource.read(getApplication(), guideId, mainJourneyId, true)?.let { offline ->
            UiState.Loaded(
                payload = offline.payload,
                nicheItems = offline.nicheItems,
                recommendedDays = offline.recommendedDays,
                dayMessage = offline.dayMessage,
                poiMessage = offline.poiMessage,
                nicheMessage = offline.nicheMessage,
                fromOfflinePackage = true,
                overviewDaySegments = offline.daySegments,
            )
        }
    }

    private class NicheRouteLoad(val route: MapGameNicheRoute, val poiFailed: Boolean)
    private class NicheLoad(
        val items: List<MapGameNicheItem>,
        val message: String?,
        val mainJourneyId: String? = null,
    )

    private class OverviewLoad(
        val payload: JourneyDayMapPayload,
        val daySegments: List<Pair<Int, List<DoubleArray>>>,
        val recommendedDays: List<MapGameDay>,
        val dayMessage: String?,
        val poiMessage: String?,
        val nicheItems: List<MapGameNicheItem>,
        val nicheMessage: String?,
        val nicheNavigationJourneyId: String? = null,
    )

    fun selectRecommendedDay(
        guideId: Int,
        mainJourneyId: String?,
        day: MapGameDay,
    ) {
        val loaded = _uiState.value as? UiState.Loaded ?: return
        val requestKey = "$guideId:$mainJourneyId:${day.id}:${day.dateId}:${day.journeyType}"
        /**
         * A repeat selection is skipped only once its payload has arrived. A selection still
         * loading or failed can be requested again.
         */
        if (dayRequestKey == requestKey && loaded.selectedDayPayload != null) return
        dayRequestKey = requestKey
        _uiState.value = loaded.copy(
            selectedDay = day,
            selectedDayPayload = null,
            dayLoading = true,
            dayMessage = null,
        )
        viewModelScope.launch {
            val result = runCatching {
                val scheduleId = day.scheduleId ?: throw IllegalStateException("这个游玩推荐日缺少推荐计划")
                JourneyMapPointsRepository().getDayMapPoints(
                    scheduleId = scheduleId,
                    journeyType = day.journeyType,
                    showGaode = false,
                    needCoordinates = 0,
                )
            }
            val current = _uiState.value as? UiState.Loaded ?: return@launch
            // A newer selection or clearRecommendedDay changes dayRequestKey, so this stale
            // response is dropped.
            if (dayRequestKey != requestKey) return@launch
            _uiState.value = result.fold(
                onSuccess = { payload ->
                    current.copy(
                        selectedDayPayload = payload,
                        dayLoading = false,
                    )
                },
                onFailure = { throwable ->
                    current.copy(
                        dayLoading = false,
                        dayMessage = userVisibleMessage(throwable, "游玩地图加载失败"),
                    )
                },
            )
        }
    }

    private suspend fun loadNicheRoutes(
        api: PtlsApiService,
        guideId: Int,
    ): NicheLoad {
        val list = api.journeyList(guideId, 2)
        if (!list.isSuccess) {
            error(list.displayMessage)
        }
        val days = MapGameDayMapper.map(list.data)
        if (days.isEmpty()) return NicheLoad(items = emptyList(), message = null)
        // loadNicheItem turns each day's failure into a FAILED or NO_TRACK item, so one bad day
        // does not cancel the other parallel loads.
        val items = coroutineScope {
            days.map { day ->
                async {
                    loadNicheItem(
                        api = api,
                        guideId = guideId,
                        day = day,
                    )
                }
            }.awaitAll()
        }
        val poiFailureCount = items.count { item -> item.poiFailed }
        return NicheLoad(
            items = items,
            message = nichePoiLoadMessage(poiFailureCount),
            mainJourneyId = MapGameDayMapper.overviewJourneyId(list.data),
        )
    }

    private suspend fun loadNicheItem(
        api: PtlsApiService,
        guideId: Int,
        day: MapGameDay,
    ): MapGameNicheItem {
        val result = runCatching {
            loadNicheRoute(
                api = api,
                guideId = guideId,
                day = day,
            )
        }
        result.fold(
            onSuccess = { load ->
                return MapGameNicheItem(
                    day = day,
                    status = NicheLoadStatus.READY,
                    route = load.route,
                    poiFailed = load.poiFailed,
                )
            },
            onFailure = { throwable ->
                val failureKind = journeyPathFailureKind(throwable)
                return if (failureKind == JourneyPathFailureKind.NoTrack) {
                    MapGameNicheItem(day = day, status = NicheLoadStatus.NO_TRACK)
                } else {
                    MapGameNicheItem(
                        day = day,
                        status = NicheLoadStatus.FAILED,
                    )
                }
            },
        )
    }

    private suspend fun loadNicheRoute(
        api: PtlsApiService,
        guideId: Int,
        day: MapGameDay,
    ): NicheRouteLoad = coroutineScope {
        Log.d(
            NICHE_LOG_TAG,
            "load niche route dateId=${day.dateId} dayScheduleId=${day.scheduleId ?: ""}",
        )
        val scheduleResponse = api.getScheduleDayTrackOnly(
            dateId = day.dateId,
            guideId = guideId,
        )
        if (!scheduleResponse.isSuccess) {
            error(scheduleResponse.displayMessage)
        }
        val schedule = scheduleResponse.data
        // The schedule ID from the response wins when positive. Otherwise the day's own ID is
        // used, and 0 means neither exists.
        val scheduleId = schedule?.scheduleId?.takeIf { it > 0 }
            ?: day.scheduleId
            ?: 0
        Log.d(
            NICHE_LOG_TAG,
            "niche travel response dateId=${day.dateId} scheduleId=$scheduleId trackPoints=${schedule?.trackPoints?.size ?: 0} todayLocations=${schedule?.todayLocations?.size ?: 0} pois=${schedule?.pois?.size ?: 0}",
        )
        if (scheduleId <= 0) {
            error("这一天缺少推荐计划，暂时无法加载地图")
        }
        // Pins load alongside the route build. If the route build fails and error is thrown, this
        // scope cancels the pins request.
        val pinsDeferred = async {
            runCatching {
                api.getDayMapPoints(
                    scheduleId = scheduleId,
                    journeyType = day.journeyType,
                    showGaode = false,
                    needCoordinates = 0,
                )
            }
        }
        val startMs = System.currentTimeMillis()
        val routeData = runCatching {
            schedule?.let(NicheRouteOpenPlanLoader::buildOpenRouteData)
        }.onFailure { throwable ->
            Log.w(
                NICHE_LOG_TAG,
                "load niche route data failed dateId=${day.dateId} scheduleId=$scheduleId",
                throwable,
            )
        }.getOrNull()
        if (routeData == null) {
            error("这一天暂无地图路线")
        }
        Log.d(
            NICHE_LOG_TAG,
            "niche route data dateId=${day.dateId} scheduleId=$scheduleId points=${routeData.routePoints.size}",
        )

        // A failed pin request does not fail the route. It yields empty lists and sets poiFailed
        // so the pins can be retried later.
        val dayMapPoiLoad = pinsDeferred.await()
        val pois = dayMapPoiLoad.map { payload -> payload.pinDetails }.getOrDefault(emptyList())
        val dayMapPoints = dayMapPoiLoad.map { payload -> payload.mapPoints }.getOrDefault(emptyList())
        val poiFailed = dayMapPoiLoad.isFailure
        dayMapPoiLoad.onFailure { throwable ->
            Log.w(
                NICHE_LOG_TAG,
                "load niche points failed dateId=${day.dateId} scheduleId=$scheduleId",
                throwable,
            )
        }
        dayMapPoiLoad.onSuccess {
            Log.d(
                NICHE_LOG_TAG,
                "niche points dateId=${day.dateId} scheduleId=$scheduleId pois=${pois.size} dayMapPoints=${dayMapPoints.size}",
            )
        }

        val goal = routeData.goal
        // A blank name or the "current location" placeholder is replaced by a day-numbered label,
        // because the route here does not start from the user.
        val fromName = routeData.fromName?.trim()?.takeIf { value -> value.isNotEmpty() && value != "当前位置" }
            ?: "第 ${day.dayLabel} 天起点"
        NicheRouteLoad(
            route = MapGameNicheRoute(
                routePoints = routeData.routePoints,
                goal = goal,
                waypoints = routeData.waypoints,
                pinDetails = pois,
                dayMapPoints = dayMapPoints,
                distanceKm = MapAmapRouteRepository.distanceKm(
                    fromLat = routeData.fromLat,
                    fromLng = routeData.fromLng,
                    goal = goal,
                    waypoints = routeData.waypoints,
                ),
                durationMs = (System.currentTimeMillis() - startMs).coerceAtLeast(1),
                fromName = fromName,
                toName = day.title.ifBlank { "第 ${day.dayLabel} 天终点" },
            ),
            poiFailed = poiFailed,
        )
    }

    fun retryNicheRoutes(
        guideId: Int,
        itemIds: Collection<String>,
    ) {
        val loaded = _uiState.value as? UiState.Loaded ?: return
        // Only items named in itemIds that are currently FAILED are retried. Items already LOADING
        // or READY are left untouched.
        val targetItems = loaded.nicheItems.filter { item ->
            item.id in itemIds && item.status == NicheLoadStatus.FAILED
        }
        if (targetItems.isEmpty()) return
        val targetIds = targetItems.mapTo(linkedSetOf()) { item -> item.id }
        val loadingItems = loaded.nicheItems.map { item ->
            if (item.id in targetIds) item.copy(status = NicheLoadStatus.LOADING) else item
        }
        _uiState.value = loaded.copy(nicheItems = loadingItems)
        // Each retry gets the snapshot taken before the items were marked LOADING.
        targetItems.forEach { item ->
            viewModelScope.launch {
                retryNicheRouteLoad(
                    loaded = loaded,
                    itemId = item.id,
                    day = item.day,
                    guideId = guideId,
                    app = getApplication<Application>(),
                )
            }
        }
    }

    fun retryPoiPoints(
        guideId: Int,
        nicheId: String? = null,
    ) {
        val loaded = _uiState.value as? UiState.Loaded ?: return
        // Only one POI retry runs at a time.
        if (loaded.poiRetrying) return
        val targetDay = nicheId?.let { id ->
            loaded.nicheItems.firstOrNull { item ->
                item.id == id && item.route != null
            }?.day
        } ?: loaded.selectedDay.takeIf { nicheId == null }
        // A niche retry needs an item that already has a route. An unknown ID, or an item without
        // a route, does nothing.
        if (nicheId != null && targetDay == null) return
        val requestKey = when {
            nicheId != null -> "niche:$nicheId"
            loaded.selectedDay != null -> "day:${loaded.selectedDay.id}"
            else -> "overview"
        }
        val generation = loadGeneration
        _uiState.value = loaded.copy(poiRetrying = true)
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.Default) {
                    JourneyMapPointsRepository().getDayMapPoints(
                        scheduleId = targetDay?.scheduleId,
                        dateId = targetDay?.dateId,
                        journeyType = targetDay?.journeyType ?: loaded.selectedDay?.journeyType ?: 1,
                        showGaode = false,
                        applySchedule = targetDay != null,
                        calculateFuelCost = targetDay?.let { 1 },
                        journeyId = targetDay?.let { guideId },
                    )
                }
            }
            val current = _uiState.value as? UiState.Loaded ?: return@launch
            // A newer load or lock makes this retry stale, so its result is dropped.
            if (generation != loadGeneration) return@launch
            _uiState.value = result.fold(
                onSuccess = { payload ->
                    when {
                        nicheId != null -> current.copy(
                            nicheItems = current.nicheItems.map { item ->
                                if (item.id == nicheId) {
                                    item.copy(poiFailed = false)
                                } else {
                                    item
                                }
                            },
                            nicheMessage = current.nicheItems
                                .map { item -> if (item.id == nicheId) item.copy(poiFailed = false) else item }
                                .count { item -> item.poiFailed }
                                .let(::nichePoiLoadMessage),
                            poiRetrying = false,
                        )

                        current.selectedDay != null -> current.copy(
                            selectedDayPayload = payload,
                            poiMessage = null,
                            poiRetrying = false,
                        )

                        else -> current.copy(
                            payload = payload,
                            poiMessage = null,
                            poiRetrying = false,
                        )
                    }
                },
                onFailure = {
                    val message = "景点重试失败，地图先保留"
                    when {
                        nicheId != null -> current.copy(
                            nicheMessage = message,
                            poiRetrying = false,
                        )

                        current.selectedDay != null -> current.copy(
                            poiMessage = message,
                            poiRetrying = false,
                        )

                        else -> current.copy(
                            poiMessage = message,
                            poiRetrying = false,
                        )
                    }
                },
            )
        }
    }

    fun clearRecommendedDay() {
        // The key is cleared before the state check so that an in-flight day request is dropped
        // even if the state is no longer Loaded.
        dayRequestKey = null
        val loaded = _uiState.value as? UiState.Loaded ?: return
        _uiState.value = loaded.copy(
            selectedDay = null,
            selectedDayPayload = null,
            dayLoading = false,
            dayMessage = null,
        )
    }

}
