/*
 * Drives the home overview map: a profile check decides whether the user may see it, then routes
 * for the visible viewport are loaded, with cached routes for the account shown first when nothing
 * is in memory, and the device location is read on request. State flows carry the screen state,
 * route list, regions, locate events and loading flags to the UI. Every coroutine captures
 * accessRequestId and the token, and most also capture their own sequence or generation counter,
 * and drop their result if any of them changed while suspended. checkAccess must run first, since
 * it sets activeToken, and the viewport, POI, locate and nearby calls return early without it.
 */
package com.talvedor.lushu.android.features.home.map

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import com.talvedor.lushu.android.core.map.MapPerfLog
import com.talvedor.lushu.android.core.map.MapViewportBounds
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.RouteCardMetricsMapper
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.routedetail.maps.RoutePathParser
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The internal constructor takes the account source, an optional cache store (null turns the disk
 * cache off) and a token reader, so each can be replaced.
 */
class HomeOverviewMapViewModel internal constructor(
    application: Application,
    internal val accountSource: HomeOverviewMapAccountSource,
    private val cacheStore: HomeOverviewMapCacheStore? = HomeOverviewMapCacheStore(application.cacheDir),
    private val readToken: () -> String?,
) : AndroidViewModel(application) {
    /**
     * Loaded and LocationDenied carry the route list, so routes stay on screen when location is
     * denied; boundsLoadFailed marks a failed viewport load layered over those routes.
     */
    sealed interface UiState {
        data object CheckingAccess : UiState
        data object NeedsLogin : UiState
        data object MembershipLocked : UiState
        data object LeaveAfterMembership : UiState
        data object NeedsLocation : UiState
        data object Locating : UiState
        data object Loading : UiState
        data class Loaded(
            val routes: List<OverviewRouteItem>,
            val boundsLoadFailed: Boolean = false,
        ) : UiState
        data object Empty : UiState
        data class LocationDenied(
            val cachedRoutes: List<OverviewRouteItem>,
            val boundsLoadFailed: Boolean = false,
        ) : UiState
        data class Failed(val message: String) : UiState
    }

    /**
     * The single-argument constructor, which a default ViewModel factory can call, wires the
     * API-backed account source, a cache under the app cache dir and the shared token store.
     */
    constructor(application: Application) : this(
        application = application,
        accountSource = ApiHomeOverviewMapAccountSource(application),
        cacheStore = HomeOverviewMapCacheStore(application.cacheDir),
        readToken = TokenReadFunction(TokenStore.shared(application)),
    )

    /**
     * This turns true after the first successful viewport response and is reset only when
     * checkAccess sees a different token.
     */
    val hasLoadedBounds: Boolean get() = lastLoadedBounds != null

    internal val _uiState = MutableStateFlow<UiState>(UiState.CheckingAccess)
    val uiState: StateFlow<UiState> = _uiState
    private val _regions = MutableStateFlow<List<OverviewRegion>>(emptyList())
    val regions: StateFlow<List<OverviewRegion>> = _regions
    private val _locateEvents = MutableStateFlow<OverviewLocateEvent?>(null)
    val locateEvents: StateFlow<OverviewLocateEvent?> = _locateEvents
    private val _locating = MutableStateFlow(false)
    val locating: StateFlow<Boolean> = _locating
    private val _locationMessage = MutableStateFlow<String?>(null)
    val locationMessage: StateFlow<String?> = _locationMessage
    private val viewportPreview = OverviewViewportPreview()
    /**
     * This is the token that the in-memory routes, intros and segments belong to; when it changes,
     * checkAccess wipes all of them.
     */
    private var activeToken: String? = null
    /**
     * This is set only when the profile allows the map, so a null value also turns off both cache
     * reading and cache writing.
     */
    private var accountKey: String? = null
    private var accessChecked = false
    /**
     * onOpenMembershipFromGate sets this, and the next checkAccess reads it and clears it, so it
     * affects exactly one check.
     */
    private var awaitingMembershipReturn = false
    /**
     * accessRequestId invalidates all async work started under an earlier checkAccess;
     * boundsRequestId and locateGeneration mark only the latest viewport or locate request;
     * locateToken numbers the emitted locate events.
     */
    private var accessRequestId = 0L
    private var boundsRequestId = 0L
    private var locateToken = 0L
    private var locateGeneration = 0L
    private var locateJob: Job? = null
    private var segmentJob: Job? = null
    internal var segmentGeneration = 0L
    /**
     * This is the rounded viewport of the last started request; an identical key makes
     * loadVisibleBounds return without a request.
     */
    private var lastBoundsKey: List<Int>? = null
    /**
     * These are the routes last published to the UI, and they are the fallback list for Loaded,
     * LocationDenied and the permission-revoked state.
     */
    internal var lastLoadedRoutes: List<OverviewRouteItem> = emptyList()
    private val _routesLoading = MutableStateFlow(false)
    val routesLoading: StateFlow<Boolean> = _routesLoading
    private val _areaChanged = MutableStateFlow(false)
    val areaChanged: StateFlow<Boolean> = _areaChanged
    /**
     * The UI watches for this to increase; it is bumped at most once per viewport load, when the
     * list should reset.
     */
    private val _listResetToken = MutableStateFlow(0)
    val listResetToken: StateFlow<Int> = _listResetToken
    /**
     * When true, a new viewport result is merged into the current order rather than replacing it;
     * it is volatile so a write from another thread is seen here.
     */
    @Volatile
    var holdListOrder = false

    // 自带描述为空的 POI 补拉到的介绍，按 poiId 存放。
    private val _poiIntros = MutableStateFlow<Map<String, String>>(emptyMap())
    val poiIntros: StateFlow<Map<String, String>> = _poiIntros
    /**
     * An id stays here even when its fetch yields nothing, so a failed intro is not retried until
     * the token changes.
     */
    private val requestedIntroIds = HashSet<String>()
    /**
     * Segments are keyed by token and mainJourneyId, so one account's segments are never attached
     * under another; parseRoutes reads this map when it builds route items.
     */
    internal val shortLineSegments = ConcurrentHashMap<Pair<String, String>, List<List<DoubleArray>>>()
    // 限制短线分段请求的并发数。
    internal val segmentRequests = Semaphore(permits = 4)

    /**
     * With force false, only the first call does anything. Each run cancels or invalidates all
     * in-flight work, resets per-account data if the token changed, and then asks the profile
     * whether the map is allowed.
     */
    fun checkAccess(force: Boolean = false) {
        if (accessChecked && !force) return
        accessChecked = true
        // 取消进行中的短线、定位和视口请求，让旧请求的结果作废。
        segmentJob?.cancel()
        segmentGeneration += 1
        val requestId = ++accessRequestId
        // A blank token counts as no token, which leads straight to NeedsLogin.
        val currentToken = readToken()?.takeIf { it.isNotBlank() }
        // Bumping the counters makes pending viewport and locate coroutines discard their results,
        // and clearing lastBoundsKey lets the next viewport call request again even for the same
        // bounds.
        boundsRequestId += 1
        locateGeneration += 1
        locateJob?.cancel()
        _locating.value = false
        _locationMessage.value = null
        boundsRefreshJob?.cancel()
        _routesLoading.value = false
        lastBoundsKey = null
        lastRequestedBounds = null
        // With the same token, routes and bounds are kept, so reopening shows the last list at
        // once; only a token change clears them.
        if (activeToken != currentToken) {
            activeToken = currentToken
            viewportPreview.clear()
            shortLineSegments.clear()
            lastLoadedRoutes = emptyList()
            lastLoadedBounds = null
            lastSettledBounds = null
            accountKey = null
            _areaChanged.value = false
            _poiIntros.value = emptyMap()
            requestedIntroIds.clear()
            _locateEvents.value = null
        }
        _uiState.value = UiState.CheckingAccess
        // The flag is read before being cleared, so an early NeedsLogin return still consumes it.
        val returningFromMembership = awaitingMembershipReturn
        awaitingMembershipReturn = false
        if (currentToken == null) {
            _uiState.value = UiState.NeedsLogin
            return
        }
        viewModelScope.launch {
            // The check is repeated inside the coroutine because another checkAccess may have
            // started before it runs.
            if (!accessIsCurrent(requestId, currentToken)) return@launch
            runCatching {
                val response = accountSource.profile(currentToken)
                if (!response.isSuccess) {
                    throw BackendFailureException(response.code, response.displayMessage)
                }
                overviewMapAllowedFromUserInfo(response.data) to
                    overviewMapAccountKeyFromUserInfo(response.data)
            }.onSuccess { (allowed, key) ->
                if (!accessIsCurrent(requestId, currentToken)) return@launch
                // A key is stored only for allowed accounts, so a gated account can neither read
                // nor write the disk cache.
                accountKey = if (allowed) key else null
                when (overviewMapAccessOutcome(
                    allowed = allowed,
                    hasLocationPermission = hasLocationPermission(getApplication()),
                    returningFromMembership = returningFromMembership,
                )) {
                    // Both Load and NeedsLocation open the national map, because the viewport map
                    // does not need a location; only loadNearby asks for permission.
                    OverviewMapAccessOutcome.Load,
                    OverviewMapAccessOutcome.NeedsLocation -> openNationalMap(requestId, currentToken)
                    OverviewMapAccessOutcome.ShowMemberGate ->
                        _uiState.value = UiState.MembershipLocked
                    OverviewMapAccessOutcome.Leave ->
                        _uiState.value = UiState.LeaveAfterMembership
                }
            }.onFailure { error ->
                if (!accessIsCurrent(requestId, currentToken)) return@onFailure
                // A profile failure becomes NeedsLogin, MembershipLocked or Failed through
                // homeOverviewMapFailureState.
                _uiState.value = homeOverviewMapFailureState(
                    error = error,
                    fallbackMessage = "暂时没能确认会员状态，请稍后重试",
                )
            }
        }
    }

    /**
     * A result is still current only if no newer checkAccess ran, the model still holds this
     * token, and the token store still returns it, which also catches a logout elsewhere.
     */
    internal fun accessIsCurrent(requestId: Long, currentToken: String): Boolean =
        accessRequestId == requestId &&
            activeToken == currentToken &&
            readToken() == currentToken

    /**
     * The next checkAccess passes returningFromMembership = true to overviewMapAccessOutcome,
     * which can then choose LeaveAfterMembership.
     */
    fun onOpenMembershipFromGate() {
        awaitingMembershipReturn = true
        _uiState.value = UiState.CheckingAccess
    }

    fun onRedirectToLogin() {
        _uiState.value = UiState.CheckingAccess
    }

    /**
     * This fetches an intro for a POI only when its own description is blank, at most once per id
     * per token, and publishes a non-empty result into poiIntros.
     */
    fun requestPoiIntro(poiId: String, ownDescription: String) {
        // 只有自带描述为空的 POI 才补拉介绍。
        if (ownDescription.isNotBlank()) return
        // It needs an active token that still matches the store; otherwise nothing is requested
        // and the id is not marked.
        val currentToken = activeToken?.takeIf { readToken() == it } ?: return
        // 每个 POI 只请求一次。
        if (!requestedIntroIds.add(poiId)) return
        val requestId = accessRequestId
        viewModelScope.launch {
            val description = runCatching {
                val response = accountSource.poiInfo(poiId, currentToken)
                if (response.isSuccess) {
                    OverviewPoiPresentation.intro(
                        JsonUtils.string(response.data, "description", "summary", "intro"),
                    )
                } else {
                    ""
                }
            }.getOrDefault("")
            // An empty result, whether from an exception, a non-success response or an empty
            // intro, is dropped, and the id stays marked as requested.
            if (description.isEmpty()) return@launch
            if (!accessIsCurrent(requestId, currentToken)) return@launch
            // Adding to a copy of the map produces a new value, so the StateFlow emits.
            _poiIntros.value = _poiIntros.value + (poiId to description)
        }
    }

    // 登录失效转登录态，缺会员转门禁，其余给出用户可见的失败文案。
    private fun homeOverviewMapFailureState(error: Throwable, fallbackMessage: String): UiState =
        when (homeOverviewMapFailureKind((error as? BackendFailureException)?.code, error.message)) {
            OverviewMapFailureKind.LoginExpired -> UiState.NeedsLogin
            OverviewMapFailureKind.NeedsMembership -> UiState.MembershipLocked
            OverviewMapFailureKind.Other -> UiState.Failed(error.userVisibleMessage(fallbackMessage))
        }

    /**
     * This shows Loaded at once with whatever routes are in memory, which may be none, starts the
     * region load, and reads the disk cache only when memory is empty.
     */
    private fun openNationalMap(requestId: Long, currentToken: String) {
        _uiState.value = UiState.Loaded(lastLoadedRoutes)
        loadRegions()
        if (lastLoadedRoutes.isEmpty()) hydrateFromCache(requestId, currentToken)
    }

    /**
     * 进程内无路线时，用当前账号的本地缓存先显示上次看过的路线，再由视口范围刷新覆盖。
     * 只在尚无视口数据时回填，不覆盖新的范围结果。
     */
    private fun hydrateFromCache(requestId: Long, currentToken: String) {
        // Without a cache store or an allowed account key, there is nothing to read.
        val store = cacheStore ?: return
        val key = accountKey ?: return
        viewModelScope.launch {
            val element = withContext(Dispatchers.IO) { readCachedData(store, key) } ?: return@launch
            val cached = parseRoutes(element, currentToken)
            if (cached.isEmpty() || !accessIsCurrent(requestId, currentToken)) return@launch
            // A viewport response may arrive while the disk read runs; once routes or bounds
            // exist, the cached list would be older, so it is discarded.
            if (lastLoadedRoutes.isNotEmpty() || lastLoadedBounds != null) return@launch
            if (!homeOverviewMapAcceptsBoundsLoad(_uiState.value)) return@launch
            lastLoadedRoutes = cached
            _uiState.value = homeOverviewMapStateAfterBoundsLoad(_uiState.value, cached)
            // Cached routes still need their short-line segments resolved, just as fresh ones do.
            resolveShortLineSegments(requestId, currentToken)
        }
    }

    /**
     * This is the normalized viewport of the last successful response, which onViewportSettled
     * compares against to decide whether to offer a search of the area.
     */
    private var lastLoadedBounds: MapViewportBounds? = null
    private var boundsRefreshJob: Job? = null
    // 最近一次请求的原始视口，供重试和“搜索此区域”回退使用。
    private var lastRequestedBounds: MapViewportBounds? = null
    // 视口停下后的范围，用于判断是否提示搜索此区域。
    private var lastSettledBounds: MapViewportBounds? = null

    /**
     * This requests routes for a viewport. It skips the request if the rounded key matches the
     * last one, can publish a preview at once, and on success publishes, remembers and caches the
     * result, and rechecks the search-area button. Only the newest request may publish or clear
     * routesLoading.
     */
    fun loadVisibleBounds(
        rawBounds: MapViewportBounds,
        resetList: Boolean = false,
        previewKnownRoutes: Boolean = false,
    ) {
        if (!homeOverviewMapAcceptsBoundsLoad(_uiState.value)) return
        val currentToken = activeToken?.takeIf { readToken() == it } ?: return
        val requestId = accessRequestId
        // The normalized viewport is used both for the request and for the cache policy check; the
        // raw bounds are kept for retries.
        val viewportKey = OverviewViewportPolicy.normalizedForRequest(rawBounds)
        lastRequestedBounds = rawBounds
        // Each coordinate is rounded to thousandths of a degree; for example, minLat 30.12345
        // becomes 30123, so a pan of under about 0.0005 degrees with the same scale yields the
        // same key and no request.
        val boundsKey = listOf(
            (viewportKey.minLat * 1000).roundToInt(), (viewportKey.maxLat * 1000).roundToInt(),
            (viewportKey.minLng * 1000).roundToInt(), (viewportKey.maxLng * 1000).roundToInt(),
            viewportKey.scale,
        )
        if (boundsKey == lastBoundsKey) return
        lastBoundsKey = boundsKey
        // Resolving segments for the old route list is cancelled, because that list is about to be
        // replaced.
        segmentJob?.cancel(); segmentGeneration += 1
        val requestSequence = ++boundsRequestId
        boundsRefreshJob?.cancel()
        _routesLoading.value = true
        _areaChanged.value = false
        // Starting a new load clears any earlier viewport error flag.
        _uiState.value = homeOverviewMapClearBoundsError(_uiState.value)

        val previewStartedAt = MapPerfLog.now()
        // With previewKnownRoutes, the routes viewportPreview builds for this key from earlier
        // remembered responses and the current list are published before the network reply.
        if (previewKnownRoutes) {
            lastLoadedRoutes =
                viewportPreview.routes(boundsKey, viewportKey, lastLoadedRoutes)
            _uiState.value =
                homeOverviewMapStateAfterBoundsLoad(_uiState.value, lastLoadedRoutes)
            // When a preview was shown, the list reset happens here; otherwise it waits for
            // success at the reset step further down, so each load resets at most once.
            if (resetList) _listResetToken.value += 1
        }
        MapPerfLog.step("overviewMap.preview", previewStartedAt, "request=$requestSequence")
        boundsRefreshJob = viewModelScope.launch {
            // A newer viewport call or checkAccess may have run before this coroutine starts, so
            // it is checked before the network request as well.
            if (!accessIsCurrent(requestId, currentToken) ||
                requestSequence != boundsRequestId
            ) {
                // routesLoading is cleared only by the request that still holds the latest
                // sequence, so a stale request cannot hide the spinner of a newer one.
                if (requestSequence == boundsRequestId) _routesLoading.value = false
                return@launch
            }
            val loaded = runCatching {
                val requestStartedAt = MapPerfLog.now()
                val response = accountSource.bounds(viewportKey, currentToken)
                MapPerfLog.step(
                    "overviewMap.boundsRequest",
                    requestStartedAt,
                    "request=$requestSequence",
                )
                // dataOrThrow turns a backend failure into an exception, which runCatching
                // captures for the failure branch.
                val data = response.dataOrThrow()
                data to parseRoutes(data, currentToken)
            }
            // The check is repeated after the suspending request and parse, since superseded
            // results must not publish.
            if (!accessIsCurrent(requestId, currentToken) ||
                requestSequence != boundsRequestId
            ) {
                if (requestSequence == boundsRequestId) _routesLoading.value = false
                return@launch
            }
            val publishStartedAt = MapPerfLog.now()
            loaded.onSuccess { (boundsPayload, routes) ->
                val publishedRoutes = if (holdListOrder) {
                    HomeOverviewMapOrdering.mergeKeepingOrder(lastLoadedRoutes, routes)
                } else {
                    routes
                }
                // 只记录后端已接受并解析成功的响应；错误响应绝不能进入视口预览池。
                viewportPreview.remember(boundsKey, routes)
                lastLoadedRoutes = publishedRoutes
                lastLoadedBounds = viewportKey
                _uiState.value =
                    homeOverviewMapStateAfterBoundsLoad(_uiState.value, publishedRoutes)
                _uiState.value = homeOverviewMapClearBoundsError(_uiState.value)
                resolveShortLineSegments(requestId, currentToken)
                if (resetList && !previewKnownRoutes) _listResetToken.value += 1
                // The raw payload is cached, while the count of published routes feeds the persist
                // policy.
                persistNationalCache(
                    requestId, currentToken, viewportKey, boundsPayload, publishedRoutes.size,
                )
                // 可能加载期间用户又停在另一个范围；发布后再比较一次，确保仅最后视口出现按钮。
                lastSettledBounds?.let {
                    _areaChanged.value =
                        OverviewViewportPolicy.needsRefresh(viewportKey, it)
                }
            }.onFailure { error ->
                _uiState.value =
                    homeOverviewMapBoundsFailureState(_uiState.value, error)
            }
            // This runs after success and after failure, so the newest request always ends the
            // loading state.
            if (requestSequence == boundsRequestId) _routesLoading.value = false
            MapPerfLog.step("overviewMap.publish", publishStartedAt, "request=$requestSequence")
        }
    }

    // 账号、缓存策略和请求有效性都满足时，才在 IO 线程写入本地缓存。
    private fun persistNationalCache(
        requestId: Long,
        currentToken: String,
        viewportKey: MapViewportBounds,
        boundsPayload: JsonElement?,
        routeCount: Int,
    ) {
        val store = cacheStore ?: return
        val key = accountKey ?: return
        if (boundsPayload == null) return
        if (!HomeOverviewMapCachePolicy.shouldPersist(
                scale = viewportKey.scale, routeCount = routeCount,
            )
        ) return
        if (!accessIsCurrent(requestId, currentToken)) return
        viewModelScope.launch(Dispatchers.IO) {
            // The write runs on the IO dispatcher through the overload that takes the store and
            // key, without waiting for it.
            persistNationalCache(store, key, boundsPayload)
        }
    }

    /**
     * This repeats the last raw viewport, for example after a failure, which would otherwise be
     * deduplicated by its key.
     */
    fun retryVisibleBounds() {
        if (!homeOverviewMapAcceptsBoundsLoad(_uiState.value)) return
        val bounds = lastRequestedBounds ?: return
        // 清空请求身份，让同一可见范围能重新请求。
        lastBoundsKey = null
        loadVisibleBounds(bounds)
    }

    /**
     * The settled viewport is always stored; the button shows only when it is not suppressed, no
     * load is running, and the policy says the view moved far enough from the last loaded bounds.
     */
    fun onViewportSettled(rawBounds: MapViewportBounds, suppressButton: Boolean = false) {
        val bounds = OverviewViewportPolicy.normalizedForRequest(rawBounds)
        lastSettledBounds = bounds
        _areaChanged.value = !suppressButton && !_routesLoading.value &&
            OverviewViewportPolicy.needsRefresh(lastLoadedBounds, bounds)
    }

    /**
     * The settled viewport is preferred over the last requested one; the key is cleared to force
     * the request, and without a preview the list resets only after success.
     */
    fun searchThisArea() {
        val bounds = lastSettledBounds ?: lastRequestedBounds ?: return
        lastBoundsKey = null
        loadVisibleBounds(bounds, resetList = true, previewKnownRoutes = false)
    }

    /**
     * Regions load once: a non-empty list blocks reloading, and a failure leaves the list empty,
     * so the next call tries again. This call goes through ApiClient without the account token.
     */
    fun loadRegions() {
        if (_regions.value.isNotEmpty()) return
        viewModelScope.launch {
            runCatching {
                ApiClient.service(getApplication<Application>()).discoveryRegions().dataOrThrow()
            }.onSuccess { payload ->
                _regions.value = parseOverviewRegions(payload)
            }
        }
    }

    /**
     * This emits a locate event with the device position, or a retry message, and tracks the
     * locating flag. Without permission it does nothing; with permission, a LocationDenied state
     * first goes back to Loaded with its cached routes.
     */
    fun locateUser(context: Context) {
        if (!hasLocationPermission(context)) return
        (_uiState.value as? UiState.LocationDenied)?.let {
            _uiState.value = UiState.Loaded(it.cachedRoutes)
        }
        val currentToken = activeToken ?: return
        val requestId = accessRequestId
        // A new generation makes any earlier locate coroutine skip both publishing and clearing
        // the flag.
        val locateId = ++locateGeneration
        locateJob?.cancel()
        _locating.value = true
        _locationMessage.value = null
        locateJob = viewModelScope.launch {
            try {
                val locateStartedAt = MapPerfLog.now()
                val location = currentLocation(context.applicationContext)
                MapPerfLog.step("overviewMap.locate", locateStartedAt, "available=${location != null}")
                // Only the newest locate under the current access publishes; the incremented
                // locateToken gives every event a fresh token value.
                if (accessIsCurrent(requestId, currentToken) && locateId == locateGeneration) {
                    if (location != null) {
                        _locateEvents.value =
                            OverviewLocateEvent(location.latitude, location.longitude, ++locateToken)
                    } else {
                        _locationMessage.value = "暂时无法获取位置，请重试定位"
                    }
                }
            } finally {
                // The finally block clears the flag even on cancellation or error, but only for
                // the newest current locate, so an old job cannot clear a newer one's spinner.
                if (accessIsCurrent(requestId, currentToken) && locateId == locateGeneration) {
                    _locating.value = false
                }
            }
        }
    }

    /**
     * This moves through Locating, Loading, then Loaded, Empty or Failed for routes near the
     * device. A missing token ends it silently, and missing permission leads to NeedsLocation.
     */
    fun loadNearby(context: Context) {
        val token = activeToken
        val currentToken = token?.takeIf { readToken() == it } ?: return
        val requestId = accessRequestId
        if (!hasLocationPermission(context)) {
            _uiState.value = UiState.NeedsLocation
            return
        }
        _uiState.value = UiState.Locating
        viewModelScope.launch {
            val location = currentLocation(context.applicationContext)
            if (!accessIsCurrent(requestId, currentToken)) return@launch
            if (location == null) {
                _uiState.value = UiState.Failed("没能获取到你的位置，请检查定位权限后重试")
                return@launch
            }
            _uiState.value = UiState.Loading
            val loaded = runCatching {
                val response = accountSource.nearby(
                    location.latitude, location.longitude, currentToken,
                )
                parseRoutes(response.dataOrThrow(), currentToken)
            }
            if (!accessIsCurrent(requestId, currentToken)) return@launch
            loaded.onSuccess { routes ->
                lastLoadedRoutes = routes
                // Unlike the viewport path, an empty nearby result is shown as Empty.
                _uiState.value = if (routes.isEmpty()) UiState.Empty else UiState.Loaded(routes)
                resolveShortLineSegments(requestId, currentToken)
            }.onFailure { error ->
                _uiState.value = homeOverviewMapFailureState(
                    error = error,
                    fallbackMessage = "附近线路加载失败",
                )
            }
        }
    }

    fun onLocationDenied() {
        _uiState.value = UiState.LocationDenied(lastLoadedRoutes)
    }

    /**
     * This acts only when permission has been revoked, handing the current state and routes to
     * homeOverviewMapStateAfterPermissionRevoked.
     */
    fun refreshPermission(context: Context) {
        if (hasLocationPermission(context)) return
        _uiState.value =
            homeOverviewMapStateAfterPermissionRevoked(_uiState.value, lastLoadedRoutes)
    }

    /**
     * Parsing runs on the Default dispatcher, and each item gets any segments already resolved for
     * its token and mainJourneyId pair.
     */
    private suspend fun parseRoutes(element: JsonElement?, currentToken: String): List<OverviewRouteItem> =
        withContext(Dispatchers.Default) {
            val startedAt = MapPerfLog.now()
            parseRouteItems(element)
                .map { it.copy(mainSegments = it.mainJourneyId?.let { id -> shortLineSegments[currentToken to id] }) }
                .also { routes ->
                    MapPerfLog.step(
                        "overviewMap.parseRoutes",
                        startedAt,
                        "routes=${routes.size} points=${routes.sumOf { it.routePoints.size }}",
                    )
                }
        }

    /**
     * This cancels the previous resolution and starts a new generation for routes with travelType
     * 1, a mainJourneyId and no segments yet; the suspending overload gets the generation along
     * with the request id and token.
     */
    private fun resolveShortLineSegments(requestId: Long, currentToken: String) {
        segmentJob?.cancel(); val generation = ++segmentGeneration
        val ids = lastLoadedRoutes.filter { it.travelType == 1 && it.mainJourneyId != null && it.mainSegments == null }
        segmentJob = viewModelScope.launch { resolveShortLineSegments(ids, requestId, currentToken, generation) }
    }

    /**
     * Sorting by route id makes the base order stable across responses.
     */
    private fun parseRouteItems(element: JsonElement?): List<OverviewRouteItem> =
        HomeOverviewMapOrdering.sortedByRouteId(parseRouteItemsUnsorted(element))

    // 解析路线列表，跳过缺 id、标题或锚点的条目。
    private fun parseRouteItemsUnsorted(element: JsonElement?): List<OverviewRouteItem> =
        routeValues(element).mapNotNull { route ->
            val id = JsonUtils.int(
                route,
                "routeCode",
                "guideId", "routesGuidesId", "routesguidesId", "routeGuideId",
                "routeId", "routesId", "id",
            ) ?: return@mapNotNull null
            val title = JsonUtils.string(route, "title", "name", "routeName", "guideName")
                ?: return@mapNotNull null
            val latitude = JsonUtils.double(route, "lat", "latitude", "centerLat")
            val longitude = JsonUtils.double(route, "lng", "lon", "longitude", "centerLng", "centerLon")
            val routePoints = routePoints(route)
            val travelType = JsonUtils.int(route, "travelType")
            val mainJourneyId = JsonUtils.string(route, "mainJourneyId")
            // A region that is blank after trimming becomes null.
            OverviewRouteItem(
                guideId = id,
                title = title,
                latitude = latitude,
                longitude = longitude,
                routePoints = routePoints,
                metrics = RouteCardMetricsMapper.parse(route),
                branches = branchPaths(route),
                coverImage = ImageVariantSelector.select(
                    route,
                    "coverImageVariants",
                    ImageVariantTarget.Card,
                    "coverImage",
                    "coverImgPath",
                ),
                isFree = JsonUtils.bool(route, "isFree", "isfree"),
                region = JsonUtils.string(route, "region")?.trim()?.takeIf { it.isNotEmpty() },
                pois = OverviewPoiParser.parse(route, id),
                travelType = travelType,
                mainJourneyId = mainJourneyId,
            )
        }.filter { it.anchor != null }

    /**
     * Minor route paths with fewer than two points are dropped, since they cannot form a line.
     */
    private fun branchPaths(route: JsonElement): List<List<DoubleArray>> =
        JsonUtils.array((route as? JsonObject)?.get("minorRoutes"))
            .map { minorRoute ->
                RoutePathParser.coords((minorRoute as? JsonObject)?.get("path"))
            }
            .filter { it.size >= 2 }

    /**
     * The response may be a bare array or an object wrapping one; the first non-empty array among
     * routes, routeList and mapRoutes wins.
     */
    private fun routeValues(element: JsonElement?): List<JsonElement> {
        val direct = JsonUtils.array(element)
        if (direct.isNotEmpty()) return direct
        val obj = element as? JsonObject ?: return emptyList()
        listOf("routes", "routeList", "mapRoutes").forEach { key ->
            val candidate = JsonUtils.array(obj[key])
            if (candidate.isNotEmpty()) return candidate
        }
        return emptyList()
    }

    /**
     * Flat path keys are tried first and nested route keys second; the first non-empty coordinate
     * list wins, and otherwise the route has no points.
     */
    private fun routePoints(route: JsonElement): List<DoubleArray> {
        val obj = route as? JsonObject ?: return emptyList()
        listOf("path", "pathList", "points", "pointList", "coordinates", "polyline", "routePath", "linePath", "mainPath")
            .forEach { key ->
                val points = RoutePathParser.coords(obj[key])
                if (points.isNotEmpty()) return points
            }
        listOf("route", "line", "map", "overview", "mainRoute").forEach { key ->
            val points = RoutePathParser.coords(obj[key])
            if (points.isNotEmpty()) return points
        }
        return emptyList()
    }

    /**
     * Either fine or coarse permission is enough.
     */
    private fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    private suspend fun currentLocation(context: Context): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val provider = when {
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            else -> return null
        }
        val lastKnown = runCatching {
            manager.getLastKnownLocation(provider)?.takeIf {
                overviewLocationIsFresh(
                    nowNanos = SystemClock.elapsedRealtimeNanos(),
                    fixNanos = it.elapsedRealtimeNanos,
                    accuracyMeters = if (it.hasAccuracy()) it.accuracy else Float.POSITIVE_INFINITY,
                )
            }
        }.getOrElse {
            if (it is CancellationException) throw it
            Log.w("HomeOverviewMap", "Location provider failed", it)
            null
        }
        if (lastKnown != null) return lastKnown
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                withTimeoutOrNull(8_000) {
                    // 请求一次当前位置，协程取消时一并取消定位请求。
                    suspendCancellableCoroutine<Location?> { continuation ->
                        val cancellation = CancellationSignal()
                        continuation.invokeOnCancellation { cancellation.cancel() }
                        // The callback runs on the main executor and resumes the coroutine with
                        // the fix, which may be null.
                        manager.getCurrentLocation(provider, cancellation, context.mainExecutor) { location ->
                            continuation.resume(location)
                        }
                    }
                }
            }.getOrElse {
                if (it is CancellationException) throw it
                Log.w("HomeOverviewMap", "Location provider failed", it)
                null
            }
        } else {
            // Before API 30, this path falls back to the last known fix without the freshness
            // filter.
            runCatching { manager.getLastKnownLocation(provider) }.getOrElse {
                if (it is CancellationException) throw it
                Log.w("HomeOverviewMap", "Location provider failed", it)
                null
            }
        }
    }
}
