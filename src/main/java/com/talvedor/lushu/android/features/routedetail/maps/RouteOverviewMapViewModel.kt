/*
 * Holds the state of a route's overview map screen. The state moves through idle, loading, loaded,
 * failed, no-track and locked, and is published as a StateFlow. A load starts path, POI, day-list
 * and niche requests in parallel and needs only the path to succeed. When a failure looks
 * network-related, or the device is offline, it reads the downloaded package instead. A loaded map
 * can then open a recommended day, retry failed niche routes or retry POI points. These later
 * coroutines work from a snapshot of the loaded state. Before writing, each one checks
 * loadGeneration, dayRequestKey or offlineAccessGeneration, so a result that arrives after a newer
 * load or selection is dropped. Maps shown from an offline package are rechecked through
 * offlineAccessAllowed and replaced by Locked when access can't be confirmed.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.map.MapPerfLog
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.core.network.canTryDownloadedContent
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.offline.OfflineRouteOverviewSource
import com.talvedor.lushu.android.features.routedetail.access.RouteMapAccessPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The offlineAccessAllowed function receives the guide id and decides whether a map shown from the
 * offline package may stay visible. Any exception it throws counts as no access. initialState lets
 * the screen start from a state other than Idle.
 */
class RouteOverviewMapViewModel(
    application: Application,
    private val offlineAccessAllowed: suspend (Int) -> Boolean,
    initialState: UiState = UiState.Idle,
) : AndroidViewModel(application) {
    /**
     * The single-argument constructor supplies OfflineGuideCheck's invoke as the access check.
     */
    constructor(application: Application) : this(
        application = application,
        offlineAccessAllowed = OfflineGuideCheck(application)::invoke,
    )

    private companion object {
        const val NICHE_LOG_TAG = "MapGameNiche"
    }

    /**
     * Only Loaded carries map data; the other states replace it entirely, so leaving Loaded
     * discards any selected day and niche results.
     */
    sealed interface UiState {
        data object Idle : UiState
        data object Loading : UiState

        /**
         * The overview payload is always present. The selectedDay, selectedDayPayload and
         * dayLoading fields describe one recommended day opened on top of it. fromOfflinePackage
         * records that the data came from the downloaded package, which later decides whether day
         * loads and retries go to the network. overviewDaySegments holds pairs of an int and a
         * list of coordinate arrays, and stays empty unless the path yields at least two segments.
         */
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

    /**
     * This is true only while a recheck started with blockWhileChecking is running, or while a
     * blocking caller waits on one already running. Both flags are cleared when that check
     * finishes or when load starts.
     */
    private val _offlineAccessRefreshing = MutableStateFlow(false)
    val offlineAccessRefreshing: StateFlow<Boolean> = _offlineAccessRefreshing

    /**
     * The load counter is bumped by every load that gets past its early returns and by an offline
     * lock. Coroutines capture it at launch and discard their result if it has moved on.
     */
    private var loadGeneration = 0L
    /**
     * This is the request key of the last load that settled. load returns at once when called
     * again with the same key, unless force is set.
     */
    private var loadedKey: String? = null
    /**
     * This key identifies the recommended day request in flight or last loaded. Clearing it makes
     * a pending day result get dropped.
     */
    private var dayRequestKey: String? = null
    /**
     * The recheck counter tells a finishing offline recheck whether it is still the newest one.
     * offlineAccessChecking keeps a second recheck from starting while one runs.
     */
    private var offlineAccessGeneration = 0L
    private var offlineAccessChecking = false
    /**
     * This is the entitlement key of the last successful online load, or null after an offline or
     * failed load. A later load compares it to decide whether the online map can stay on screen.
     */
    private var onlineLoadedIdentity: String? = null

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
        // Rechecks apply only to a map currently shown from the offline package; online maps and
        // every other state are left alone.
        val currentLoaded = _uiState.value as? UiState.Loaded ?: return
        if (!currentLoaded.fromOfflinePackage) return
        // A blocking caller that arrives while a check is running still raises the refreshing
        // flag; the running check clears it when it finishes.
        if (offlineAccessChecking) {
            if (blockWhileChecking) {
                _offlineAccessRefreshing.value = true
            }
            return
        }

        // Claims a new generation so that load, which also bumps this counter, can make this
        // check's result be ignored.
        val accessGeneration = offlineAccessGeneration + 1
        offlineAccessGeneration = accessGeneration
        offlineAccessChecking = true
        if (blockWhileChecking) {
            _offlineAccessRefreshing.value = true
        }

        viewModelScope.launch {
            // Cancellation is rethrown so the scope can stop. Any other exception is logged by
            // class name and treated as no access, so a failing check locks the map.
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
            // Locks only if the screen still shows offline content. Bumping loadGeneration and
            // clearing both keys discards pending loads and retries, and lets the next load call
            // run instead of returning early.
            if (latest?.fromOfflinePackage == true && !hasAccess) {
                loadGeneration += 1
                loadedKey = null
                dayRequestKey = null
                _uiState.value = UiState.Locked(
                    "暂时没能确认你是否已解锁这条线路，请联网后返回线路页刷新再试。",
                )
            }
            // Both flags are reset whatever the outcome, but only by a check that is still
            // current.
            offlineAccessChecking = false
            _offlineAccessRefreshing.value = false
        }
    }

    /**
     * Caller-supplied flags become part of the key, so a change in access or connectivity reloads
     * while a repeated identical call does nothing. For example, guide 12, journey "a", full
     * access, network gives "12:a:true:true".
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

        // Unlike requestKey, the entitlement key also covers canLoadOverviewPath and the token's
        // hash, with 0 when there is no token. It is null when reading the token throws, which
        // later prevents keeping the online map.
        val entitlementKey = runCatching {
            TokenStore.shared(app).readToken()?.hashCode() ?: 0
        }.getOrNull()?.let { tokenHash ->
            "$guideId:$mainJourneyId:${policy.hasFullAccess}:${policy.canLoadOverviewPath}:$tokenHash"
        }
        // The caller's flag and the device's own internet check are combined, so either one
        // reporting no network counts as offline.
        val callerMarkedOffline = !networkAvailable || !app.hasUsableInternetNetwork()
        val currentLoaded = _uiState.value as? UiState.Loaded
        // When shouldKeepOnlineDayMapWhenOffline accepts the offline status, the displayed source
        // and the entitlement match, the key is recorded and the current state is kept untouched
        // without starting a load.
        if (shouldKeepOnlineDayMapWhenOffline(
                offlineNow = callerMarkedOffline,
                displayedFromOfflinePackage = currentLoaded?.fromOfflinePackage,
                onlineLoadedIdentity = onlineLoadedIdentity,
                requestedIdentity = entitlementKey,
            )
        ) {
            loadedKey = requestKey
            return
        }

        // A real load supersedes any running offline recheck: the counter bump makes its result
        // ignored, and its flags are cleared here.
        offlineAccessGeneration += 1
        offlineAccessChecking = false
        _offlineAccessRefreshing.value = false
        val generation = ++loadGeneration
        // Lock and missing-journey outcomes are decided synchronously and also record the key, so
        // repeating the same call does not retry them.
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

        // Loading is shown only when no online map is kept on screen, so a reload of the same
        // entitlement does not blank the map.
        if (retainedOnline == null) {
            _uiState.value = UiState.Loading
        }
        viewModelScope.launch {
            // Connectivity is checked again inside the coroutine, because it may have changed
            // since the synchronous check above.
            val callerMarkedOffline = !networkAvailable || !app.hasUsableInternetNetwork()
            if (callerMarkedOffline) {
                // When offline, the downloaded package wins, then the retained online map, then a
                // failure message.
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
                // The overview requests and path parsing run off the main thread; runCatching
                // turns any failure into onlineFailure.
                withContext(Dispatchers.Default) {
                    loadOverview(mainJourneyId, guideId)
                }
            }
            MapPerfLog.step(
                "overview.load",
                onlineStartedAtMs,
                if (onlineResult.isSuccess) "ok" else "failed",
            )
            val onlineFailure = onlineResult.exceptionOrNull()
            // The offline package is read only after a failure the network may explain. A backend
            // error response never triggers it, and neither does a failure that
            // canTryDownloadedContent rejects while internet is still usable. A backend error
            // therefore always ends in NoTrack or Failed, never in offline data.
            val offline = if (onlineFailure == null ||
                onlineFailure is BackendFailureException ||
                !onlineFailure.canTryDownloadedContent() && app.hasUsableInternetNetwork()
            ) {
                null
            } else {
                readOffline(guideId, mainJourneyId)
            }
            // The offline read can take time, so staleness is checked again before writing the key
            // or the state.
            if (generation != loadGeneration) return@launch
            loadedKey = requestKey
            // A network-type failure with no downloaded package keeps the retained online map,
            // with poiRetrying reset. onlineLoadedIdentity is left unchanged in this branch.
            if (offline == null &&
                retainedOnline != null &&
                onlineFailure != null &&
                onlineFailure !is BackendFailureException &&
                (onlineFailure.canTryDownloadedContent() || !app.hasUsableInternetNetwork())
            ) {
                _uiState.value = retainedOnline.copy(poiRetrying = false)
                return@launch
            }
            // Only an online success that was not replaced by offline data records the
            // entitlement; every other outcome clears it, so the next load won't retain this map.
            onlineLoadedIdentity = if (offline == null && onlineResult.isSuccess) {
                entitlementKey
            } else {
                null
            }
            // offline is non-null only after an online failure, so the branches are tried in this
            // order: offline data, online success, no track, generic failure.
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

                // The failure kind is decided by journeyPathFailureKind; only NoTrack gets its own
                // state, and everything else shows the error's user-visible message with a
                // fallback text.
                journeyPathFailureKind(onlineFailure) == JourneyPathFailureKind.NoTrack -> UiState.NoTrack

                else -> UiState.Failed(onlineFailure.userVisibleMessage("沿途游玩加载失败"))
            }
        }
    }

    private suspend fun readOffline(
        guideId: Int,
        mainJourneyId: String,
    ): UiState.Loaded? = withContext(Dispatchers.IO) {
        // The read runs on the IO dispatcher, and null from the source (no downloaded overview)
        // becomes null here. The result carries no nicheNavigationJourneyId and is always marked
        // fromOfflinePackage.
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

    /**
     * The poiFailed flag marks a niche route whose path loaded while its POI request failed; the
     * route is still shown, without points.
     */
    internal class NicheRouteLoad(val route: MapGameNicheRoute, val poiFailed: Boolean)
    internal class NicheLoad(
        val items: List<MapGameNicheItem>,
        val message: String?,
        val mainJourneyId: String? = null,
    )

    /**
     * OverviewLoad is the intermediate result of loadOverview. load copies it field by field into
     * Loaded, renaming daySegments to overviewDaySegments.
     */
    internal class OverviewLoad(
        val payload: JourneyDayMapPayload,
        val daySegments: List<Pair<Int, List<DoubleArray>>>,
        val recommendedDays: List<MapGameDay>,
        val dayMessage: String?,
        val poiMessage: String?,
        val nicheItems: List<MapGameNicheItem>,
        val nicheMessage: String?,
        val nicheNavigationJourneyId: String? = null,
    )

    /**
     * Opening a day shows its loading state at once. The launched coroutine receives the snapshot
     * taken here, so the offline-or-online choice follows the page's source at selection time.
     */
    fun selectRecommendedDay(
        guideId: Int,
        mainJourneyId: String?,
        day: MapGameDay,
    ) {
        val loaded = _uiState.value as? UiState.Loaded ?: return
        val requestKey = "$guideId:$mainJourneyId:${day.id}:${day.dateId}:${day.journeyType}"
        /**
         * The same day is skipped only once its payload has loaded. Selecting it again while it is
         * still loading, or after it failed with no payload, starts a new request.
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
            loadRecommendedDay(loaded, day, requestKey, guideId, mainJourneyId)
        }
    }

    internal suspend fun loadNicheRoutes(
        api: PtlsApiService,
        guideId: Int,
    ): NicheLoad {
        // A non-success list response throws, with its display message, to the caller.
        // loadOverview wraps that failure into the niche message.
        val list = api.journeyList(guideId, 2)
        if (!list.isSuccess) {
            error(list.displayMessage)
        }
        val days = MapGameDayMapper.map(list.data)
        // With no niche days the result has no items and no message, rather than an error.
        if (days.isEmpty()) return NicheLoad(items = emptyList(), message = null)
        val items = coroutineScope {
            loadNicheRoutesItems(this, days, api, guideId)
        }
        // Per-item failures never throw. They show up as item statuses, and the POI failure count
        // picks the summary message.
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
        // Every failure of the path or route is turned into an item status, so one bad day never
        // fails the whole niche list.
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
                    // A day whose path has no track is marked NO_TRACK; any other failure is
                    // marked FAILED, which makes it eligible for retryNicheRoutes.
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
        // Its own coroutineScope bounds the path and POI requests to this call, so a path failure
        // cancels the sibling POI request before the exception reaches loadNicheItem.
        loadNicheRouteResult(this, day, api, guideId)
    }

    fun retryNicheRoutes(
        guideId: Int,
        itemIds: Collection<String>,
    ) {
        val loaded = _uiState.value as? UiState.Loaded ?: return
        // Only items that are both requested and currently FAILED are retried. Ready, no-track or
        // already loading items are ignored, and the call returns if none match.
        val targetItems = loaded.nicheItems.filter { item ->
            item.id in itemIds && item.status == NicheLoadStatus.FAILED
        }
        if (targetItems.isEmpty()) return
        val targetIds = targetItems.mapTo(linkedSetOf()) { item -> item.id }
        // The targets are marked LOADING before launching, which also keeps a repeated call from
        // retrying them twice.
        val loadingItems = loaded.nicheItems.map { item ->
            if (item.id in targetIds) item.copy(status = NicheLoadStatus.LOADING) else item
        }
        _uiState.value = loaded.copy(nicheItems = loadingItems)
        // Each item retries in its own coroutine, and each one merges its result into the latest
        // state on its own.
        targetItems.forEach { item ->
            viewModelScope.launch {
                retryNicheRoutes(loaded, guideId, item)
            }
        }
    }

    fun retryPoiPoints(
        guideId: Int,
        nicheId: String? = null,
    ) {
        val loaded = _uiState.value as? UiState.Loaded ?: return
        // Only one POI retry runs at a time; the flag set below blocks further calls until the
        // state is replaced.
        if (loaded.poiRetrying) return
        // A niche id targets that item's day only if its route loaded. Without an id, the selected
        // day is used, or no day at all for the overview. An unknown or route-less niche id makes
        // the call return.
        val targetDay = nicheId?.let { id ->
            loaded.nicheItems.firstOrNull { item ->
                item.id == id && item.route != null
            }?.day
        } ?: loaded.selectedDay.takeIf { nicheId == null }
        if (nicheId != null && targetDay == null) return
        // The scope key tells applyMapGamePoiRetry where to put the points. For example, niche
        // "n1" gives "niche:n1", a selected day with id 5 gives "day:5", and otherwise "overview".
        val requestKey = when {
            nicheId != null -> "niche:$nicheId"
            loaded.selectedDay != null -> "day:${loaded.selectedDay.id}"
            else -> "overview"
        }
        // The current load generation is captured without bumping it, so only a newer load makes
        // this retry's result ignored.
        val generation = loadGeneration
        _uiState.value = loaded.copy(poiRetrying = true)
        viewModelScope.launch {
            // The journey type comes from the target day, then the selected day, and defaults to
            // 1.
            retryPoiPoints(
                loaded,
                requestKey,
                targetDay?.dateId,
                generation,
                guideId,
                targetDay?.journeyType ?: loaded.selectedDay?.journeyType ?: 1,
            )
        }
    }

    fun clearRecommendedDay() {
        // The day key is cleared before the state check, so a pending day load fails its key
        // comparison even if the state is no longer Loaded.
        dayRequestKey = null
        val loaded = _uiState.value as? UiState.Loaded ?: return
        _uiState.value = loaded.copy(
            selectedDay = null,
            selectedDayPayload = null,
            dayLoading = false,
            dayMessage = null,
        )
    }

    /**
     * Loads the overview: all four requests start at once, but only the path is required to show
     * the map.
     */
    private suspend fun loadOverview(
        mainId: String,
        guideId: Int,
    ): OverviewLoad =
        coroutineScope {
            // All four requests are children of this scope. If the path fails, the exception
            // cancels the others, and the POI, day and niche results are never awaited.
            val service = ApiClient.service(getApplication())
            val pathAsync = async { PathRequest(service, mainId)() }
            val poiAsync = async { PoiRequest(service, guideId)() }
            val daysAsync = async { DayRequest(service, guideId)() }
            val nicheAsync = async { NicheRequest(this@RouteOverviewMapViewModel, service, guideId)() }
            // The path is awaited first, so its failure surfaces before waiting on the slower
            // optional requests.
            val pathResponse = pathAsync.await()
            if (!pathResponse.isSuccess) {
                throw BackendFailureException(pathResponse.code, pathResponse.displayMessage)
            }
            val parseStart = MapPerfLog.now()
            val parsedPath = RoutePathParser.parse(pathResponse.data)
            MapPerfLog.step("overview.path", parseStart, "points=${parsedPath.coords.size} days=${parsedPath.daySegments.size}")
            // A path needs at least two coordinates to draw a line; fewer is an error that load
            // shows as Failed.
            if (parsedPath.coords.size < 2) error("这条线路的总览地图还没准备好")
            val poiResult = poiAsync.await()
            val dayResult = daysAsync.await()
            val nicheResult = nicheAsync.await()
            // The POI, day and niche results arrive as Result values. Their failures leave empty
            // lists plus a user-visible message instead of failing the overview.
            val payload = JourneyDayMapPayload(
                polyline = parsedPath.coords,
                poiPoints = poiResult.getOrDefault(emptyList())
            )
            // Day segments are kept only when there are at least two. For example, a path parsed
            // into one segment yields an empty list.
            OverviewLoad(
                payload = payload,
                daySegments = parsedPath.daySegments.takeIf { it.size >= 2 }.orEmpty(),
                recommendedDays = dayResult.getOrDefault(emptyList()),
                dayMessage = dayResult.exceptionOrNull()?.userVisibleMessage("行程列表没加载出来"),
                poiMessage = poiResult.exceptionOrNull()?.userVisibleMessage("游玩点没加载出来"),
                nicheItems = nicheResult.getOrNull()?.items.orEmpty(),
                nicheMessage = nicheResult.fold(
                    onSuccess = { it.message },
                    onFailure = { it.userVisibleMessage("小众玩法没加载出来") }
                ),
                nicheNavigationJourneyId = nicheResult.getOrNull()?.mainJourneyId
            )
        }

    private suspend fun loadRecommendedDay(
        current: UiState.Loaded,
        day: MapGameDay,
        requestKey: String,
        guideId: Int,
        mainJourneyId: String?
    ) {
        // Offline pages, or a device without internet, read the downloaded day map on IO. A null
        // result means there is no local copy for that day.
        if (current.fromOfflinePackage || !getApplication<Application>().hasUsableInternetNetwork()) {
            val dayPayload = withContext(Dispatchers.IO) {
                readRecommendedDayMap(
                    model = this@RouteOverviewMapViewModel,
                    guideId = guideId,
                    day = day
                )
            }
            // Drop the result if another day has been selected in the meantime.
            val latest = _uiState.value as? UiState.Loaded ?: return
            // Both the selected day id and the request key must still match, so clearing or
            // switching the day drops this result.
            if (latest.selectedDay?.id != day.id || dayRequestKey != requestKey) return
            // Any previous message is replaced by one chosen by overviewOfflineDayMessage from
            // whether a local map exists and whether the page itself is offline.
            _uiState.value = latest.copy(
                selectedDayPayload = dayPayload,
                dayMessage = overviewOfflineDayMessage(
                    localAvailable = dayPayload != null,
                    pageFromOfflinePackage = latest.fromOfflinePackage
                ),
                dayLoading = false
            )
            return
        }
        // A blank journey or date id throws inside runCatching, so it appears as a day message
        // rather than crashing the coroutine.
        val payloadResult = runCatching {
            val journeyId = mainJourneyId?.takeUnless { it.isBlank() }
                ?: error("这条线路的路线信息不完整")
            val dateId = day.dateId?.takeUnless { it.isBlank() }
                ?: error("第 ${day.dayIndex} 天的路线信息不完整")
            val service = ApiClient.service(getApplication<Application>())
            withContext(Dispatchers.Default) {
                loadRecommendedDayMap(
                    api = service,
                    guideId = guideId,
                    mainId = journeyId,
                    currentDateId = dateId,
                    day = day
                )
            }
        }
        // Drop the result if another day has been selected in the meantime.
        val latest = _uiState.value as? UiState.Loaded ?: return
        if (latest.selectedDay?.id != day.id || dayRequestKey != requestKey) return
        // On failure the day payload already shown stays in place; only the message and loading
        // flag change.
        _uiState.value = payloadResult.fold(
            onSuccess = { (dayPayload, dayError) ->
                latest.copy(selectedDayPayload = dayPayload, dayMessage = dayError, dayLoading = false)
            },
            onFailure = { error ->
                latest.copy(
                    dayMessage = when (journeyPathFailureKind(error)) {
                        JourneyPathFailureKind.NoTrack -> "暂无轨迹"
                        else -> error.userVisibleMessage("当天路线加载失败")
                    },
                    dayLoading = false
                )
            }
        )
    }

    private suspend fun loadRecommendedDayMap(
        api: PtlsApiService,
        guideId: Int,
        mainId: String,
        currentDateId: String,
        day: MapGameDay,
    ): Pair<JourneyDayMapPayload, String?> = coroutineScope {
        // Path 和 POI 两个请求彼此没依赖，所以 async 一并发出。
        //   - Path 失败（非成功响应或点数不足）会直接往上抛。
        //   - POI 失败被吃掉：用空列表继续渲染，并返回一条提示文案。
        val pathDeferred = async {
            // Returns the raw response; success and point count are checked below, after both
            // requests are in flight.
            requestJourneyDayPath(api, mainId, currentDateId, day)
        }
        val poiDeferred = async {
            runCatching {
                // The body names the guide, an empty POI type list, the day's journey type and
                // date id.
                val response = api.poiList(
                    buildJsonObject {
                        put("routeGuideId", guideId)
                        putJsonArray("poiTypeList") {}
                        put("journeyType", day.journeyType)
                        put("dateId", currentDateId)
                    },
                )
                if (!response.isSuccess) {
                    throw IllegalStateException(response.displayMessage)
                }
                parseRoutePoiPoints(response.data)
            }
        }

        val pathResponse = pathDeferred.await()
        if (!pathResponse.isSuccess) {
            throw BackendFailureException(pathResponse.code, pathResponse.displayMessage)
        }
        val points = RoutePathParser.coords(pathResponse.data)
        // Fewer than two points is reported as not ready, and it reaches the caller as a day
        // message.
        if (points.size < 2) {
            throw IllegalStateException("第 ${day.dayIndex} 天的路线还没准备好")
        }
        val poiResult = poiDeferred.await()
        val pois = poiResult.getOrElse { emptyList() }
        val warning = poiResult.exceptionOrNull()?.userVisibleMessage("游玩点没加载出来")
        // The pair is the day's polyline with its POIs, plus the optional POI warning text.
        JourneyDayMapPayload(points, pois) to warning
    }

    private suspend fun loadNicheRouteResult(
        scope: CoroutineScope,
        item: MapGameDay,
        api: PtlsApiService,
        guideId: Int,
    ): NicheRouteLoad {
        // Both requests are started on the caller's scope, so a path failure thrown below cancels
        // the POI request along with the scope.
        val pathDeferred = scope.async { pathRequest(api, item) }
        val poiDeferred = scope.async { poiRequest(api, guideId, item) }

        val pathResponse = pathDeferred.await()
        if (!pathResponse.isSuccess) {
            throw BackendFailureException(pathResponse.code, pathResponse.displayMessage)
        }
        val coords = RoutePathParser.coords(pathResponse.data)
        val poiResult = poiDeferred.await()
        // A failed POI request still yields a route; the failure is reported separately.
        val route = nicheRouteFrom(
            day = item,
            polyline = coords,
            poiPoints = poiResult.getOrElse { emptyList() },
        ) ?: error("小众玩法「${item.title}」的路线还没准备好")
        return NicheRouteLoad(
            route = route,
            poiFailed = poiResult.isFailure,
        )
    }

    private suspend fun loadNicheRoutesItems(
        scope: CoroutineScope,
        nicheDays: List<MapGameDay>,
        api: PtlsApiService,
        guideId: Int,
    ): List<MapGameNicheItem> {
        // One coroutine per niche day; awaitAll returns the items in the same order as nicheDays.
        val loadDeferreds = nicheDays.map { day ->
            scope.async {
                loadNicheItem(api, guideId, day)
            }
        }
        return loadDeferreds.awaitAll()
    }

    private suspend fun retryNicheRoutes(
        current: UiState.Loaded,
        guideId: Int,
        target: MapGameNicheItem,
    ) {
        // Goes online only for a page not loaded from the offline package and with usable
        // internet. Otherwise it reads the item from the download, and a missing local copy marks
        // it FAILED again.
        val retried = if (!current.fromOfflinePackage && getApplication<Application>().hasUsableInternetNetwork()) {
            withContext(Dispatchers.Default) {
                retryNicheItemOnline(guideId, target)
            }
        } else {
            withContext(Dispatchers.IO) {
                readOfflineNicheItem(guideId, target)
            } ?: MapGameNicheItem(
                day = target.day,
                status = NicheLoadStatus.FAILED,
            )
        }
        // The retried item is merged into the latest state rather than the snapshot, so other
        // concurrent retries and updates are kept. It replaces the entry with the same id, and the
        // POI message is recomputed over all items.
        val latest = _uiState.value as? UiState.Loaded ?: return
        latest.nicheItems.map { item ->
            if (item.id == retried.id) retried else item
        }.let { items ->
            val poiFailed = items.count { it.poiFailed }
            _uiState.value = latest.copy(
                nicheItems = items,
                nicheMessage = nichePoiLoadMessage(poiFailed),
            )
        }
    }

    private suspend fun retryNicheItemOnline(
        guideId: Int,
        target: MapGameNicheItem,
    ): MapGameNicheItem {
        val api = ApiClient.service(getApplication<Application>())
        return loadNicheItem(api, guideId, target.day)
    }

    private suspend fun readOfflineNicheItem(
        guideId: Int,
        target: MapGameNicheItem,
    ): MapGameNicheItem? {
        return OfflineRouteOverviewSource.readNicheItem(
            context = getApplication<Application>(),
            routeId = guideId,
            day = target.day,
        )
    }

    private suspend fun retryPoiPoints(
        current: UiState.Loaded,
        scope: String,
        dateId: String?,
        generation: Long,
        guideId: Int,
        journeyType: Int,
    ) {
        // Every non-cancellation failure, including the offline and missing-date checks, becomes a
        // failed Result that is passed to applyMapGamePoiRetry rather than thrown.
        val outcome = try {
            if (current.fromOfflinePackage || !getApplication<Application>().hasUsableInternetNetwork()) {
                error("没有网络，请联网后重试游玩点")
            }
            // Day and niche scopes need a date id; only the overview scope may go without one.
            if (scope != "overview" && dateId.isNullOrBlank()) {
                error("这段行程的信息不完整，请返回线路页重试")
            }
            // The request runs on IO and parsing on Default; a non-success response becomes a
            // BackendFailureException.
            val response = withContext(Dispatchers.IO) {
                fetchRetryPoiResponse(this@RouteOverviewMapViewModel, guideId, journeyType, dateId)
            }
            if (!response.isSuccess) {
                throw BackendFailureException(response.code, response.displayMessage)
            }
            val parsed = withContext(Dispatchers.Default) {
                retryPoiPointsParse(response)
            }
            Result.success(parsed)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
        // Ignore the result if a newer load has started in the meantime.
        if (generation != loadGeneration) {
            return
        }
        // The outcome is applied to the latest loaded state, not the snapshot, so changes made
        // during the request are kept.
        val currentStateNow = _uiState.value as? UiState.Loaded ?: return
        _uiState.value = applyMapGamePoiRetry(currentStateNow, scope, outcome)
    }
}
