/*
 * Loads one route's detail into a StateFlow of UiState, moving from Loading to Loaded, Failed or
 * ExpiredLocked, each tagged with the RouteDetailLoadKey it was produced for. Online loads fetch
 * several endpoints in parallel and map them into one RouteDetailData, then attach metrics in a
 * second emission; offline loads read downloaded content instead. Each load coroutine captures
 * requestGeneration and the token, and it calls requestIsCurrent after each suspension, so results
 * from a superseded load, a changed account or a cleared ViewModel are dropped. lastLoadedKey and
 * lastLoadedAtMs record the last successful online load and feed the resume-refresh policy and
 * entitlement refresh feedback.
 */
package com.talvedor.lushu.android.features.routedetail

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.NativeReadResult
import com.talvedor.lushu.android.core.network.NativeRouteDetail
import com.talvedor.lushu.android.core.network.NativeRouteMetrics
import com.talvedor.lushu.android.core.network.NativeRouteMetricsMapper
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import com.talvedor.lushu.android.core.network.isOfflineFailure
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.offline.OfflineRenewalResult
import com.talvedor.lushu.android.features.offline.OfflineRouteDetailSource
import com.talvedor.lushu.android.features.offline.offlineExpiryDateText
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The token and connectivity are read through lambdas on every use, so each check sees the current
 * values rather than those at construction.
 */
class RouteDetailViewModel(
    application: Application,
    private val apiFactory: () -> PtlsApiService,
    private val readToken: () -> String?,
    internal val isOnline: () -> Boolean,
) : AndroidViewModel(application) {
    /**
     * Every state except Loading carries a load key (optional for Failed), which lets
     * visibleRouteDetailState hide a result that belongs to another key.
     */
    sealed interface UiState {
        data object Loading : UiState
        data class Loaded(val route: RouteDetailData, val loadKey: RouteDetailLoadKey) : UiState
        data class Failed(
            val message: String,
            val isOffline: Boolean = false,
            val loadKey: RouteDetailLoadKey? = null,
        ) : UiState
        data class ExpiredLocked(val expiryDateText: String?, val loadKey: RouteDetailLoadKey) : UiState
    }

    /**
     * Default wiring: the real API client, the shared token store and a usable-network check on
     * the application.
     */
    constructor(application: Application) : this(
        application = application,
        apiFactory = { ApiClient.service(application) },
        readToken = TokenStore.shared(application)::readToken,
        isOnline = { application.hasUsableInternetNetwork() },
    )

    /**
     * Internal so package-level extensions such as finishEntitlementRefresh can read the current
     * state.
     */
    internal val _uiState = MutableStateFlow<UiState>(UiState.Loading)
    val uiState: StateFlow<UiState> = _uiState

    /**
     * Incremented when a load starts, when an invalid id is requested and in onCleared; a
     * coroutine whose captured generation no longer matches discards its results.
     */
    private var requestGeneration = 0L
    /**
     * Token the current request started with; a mismatch with the stored token forces a new load
     * in both load and refreshOnResume.
     */
    private var activeRequestToken: String? = null
    private var activeLoadKey: RouteDetailLoadKey? = null
    /**
     * Set when a load starts and cleared when it writes its final state; shouldStart uses it to
     * avoid starting duplicate loads.
     */
    private var requestInFlight = false
    /**
     * Set only after a successful online load, using elapsedRealtime so wall-clock changes do not
     * affect freshness; failures that discard content reset both fields to null.
     */
    internal var lastLoadedKey: RouteDetailLoadKey? = null
    internal var lastLoadedAtMs: Long? = null

    fun refreshOnResume(guideId: Int, sessionIdentity: Long = 0L) {
        val token = readToken().takeUnless { it.isNullOrBlank() }
        // A token change alone triggers a reload; otherwise the policy decides from the key, the
        // last loaded key and the time since the last load.
        val shouldRefresh = activeRequestToken != token || RouteDetailRefreshPolicy.shouldRefreshOnResume(
            RouteDetailLoadKey(guideId, token.isNullOrBlank().not(), sessionIdentity),
            lastLoadedKey,
            lastLoadedAtMs,
            SystemClock.elapsedRealtime(),
        )
        if (shouldRefresh) load(guideId, sessionIdentity = sessionIdentity)
    }

    fun refreshEntitlement(guideId: Int, sessionIdentity: Long = 0L) {
        // The timestamp is captured before the forced load so finishEntitlementRefresh can tell
        // whether that load actually succeeded; if load returns null, no feedback is launched.
        val previousLoadedAtMs = lastLoadedAtMs
        val loadJob = load(guideId, force = true, sessionIdentity = sessionIdentity) ?: return
        viewModelScope.launch { finishEntitlementRefresh(loadJob, previousLoadedAtMs) }
    }

    fun load(
        guideId: Int,
        force: Boolean = false,
        sessionIdentity: Long = 0L,
    ): Job? {
        // A non-positive id bumps the generation so any running load discards its result, and it
        // fails without a load key, so visibleRouteDetailState shows the error under any key.
        if (guideId <= 0) {
            requestGeneration += 1
            requestInFlight = false
            activeLoadKey = null
            _uiState.value = UiState.Failed("这条线路打不开，请返回重新选择")
            return null
        }
        // A blank token counts as signed out and is stored as null.
        val token = readToken().takeUnless { it.isNullOrBlank() }
        val signedIn = token.isNullOrBlank().not()
        val loadKey = RouteDetailLoadKey(guideId, signedIn, sessionIdentity)
        // A load is skipped only when the token is unchanged and the policy declines; a token
        // change always starts a load, even when force is false.
        if (activeRequestToken == token && !RouteDetailRefreshPolicy.shouldStart(loadKey, activeLoadKey, requestInFlight, force)) return null
        requestGeneration += 1
        val generation = requestGeneration
        activeRequestToken = token
        activeLoadKey = loadKey
        requestInFlight = true
        // Reloading the same key keeps the current content on screen, for example during an
        // entitlement refresh; any other key shows Loading.
        if ((_uiState.value as? UiState.Loaded)?.loadKey != loadKey) _uiState.value = UiState.Loading

        return viewModelScope.launch {
            // Another load may have started before this coroutine first runs.
            if (requestIsCurrent(generation, token).not()) return@launch
            // The offline path never sets lastLoadedKey or lastLoadedAtMs, so it does not count as
            // a fresh load for the resume or entitlement checks.
            if (isOnline().not()) {
                val outcome = withContext(Dispatchers.IO) { readOutcome(guideId, signedIn) }
                if (requestIsCurrent(generation, token).not()) return@launch
                when (outcome) {
                    OfflineRouteDetailSource.Outcome.Unavailable -> {
                        requestInFlight = false
                        val current = _uiState.value as? UiState.Loaded
                        // If the requested key is already displayed, keep that content and leave
                        // the load bookkeeping as it is instead of showing an offline error.
                        if (shouldKeepLoadedWhenOfflineReloadFails(current?.loadKey, loadKey)) return@launch
                        lastLoadedKey = null
                        lastLoadedAtMs = null
                        _uiState.value = UiState.Failed("这条线路没有可用的已下载内容", isOffline = true, loadKey = loadKey)
                    }
                    is OfflineRouteDetailSource.Outcome.ExpiredLocked -> {
                        requestInFlight = false
                        _uiState.value = UiState.ExpiredLocked(outcome.expiryDateText, loadKey)
                    }
                    is OfflineRouteDetailSource.Outcome.Loaded -> {
                        requestInFlight = false
                        _uiState.value = UiState.Loaded(outcome.route, loadKey)
                    }
                }
                return@launch
            }
            if (requestIsCurrent(generation, token).not()) return@launch
            // The renewal candidate is read on IO only for signed-in users. It is read before the
            // aggregate fetch and is later passed to both the V2 callback and refreshRenewal.
            val renewalCandidate = if (signedIn) withContext(Dispatchers.IO) { captureRenewalCandidate(guideId) } else null
            if (requestIsCurrent(generation, token).not()) return@launch
            // Becomes true once the V2 callback has applied native data. A later aggregate failure
            // then sets keepLoadedContent to false and replaces the state with Failed instead of
            // keeping content or falling back offline.
            var suppressNativeFallbackAfterV2 = false
            val aggregate = try {
                loadAggregate(
                    guideId,
                    signedIn,
                    token,
                    onV2Access = { native ->
                        applyAggregate(native, generation, token, Ref.BooleanRef(), renewalCandidate)
                        suppressNativeFallbackAfterV2 = true
                    },
                )
            } catch (error: Throwable) {
                // Cancellation is rethrown so a cancelled load stops instead of being reported as
                // a failure.
                if (error is CancellationException) throw error
                if (requestIsCurrent(generation, token).not()) return@launch
                requestInFlight = false
                val message = error.userVisibleMessage("线路详情加载失败")
                // With a failure the policy accepts while Loaded is shown, only a toast appears.
                // The same failure on a Loading screen tries downloaded content, and a failure the
                // policy rejects shows Failed and clears the bookkeeping.
                val keepLoadedContent = suppressNativeFallbackAfterV2.not() && RouteDetailRefreshPolicy.shouldKeepLoadedOnFailure(error)
                if (_uiState.value is UiState.Loaded && keepLoadedContent) {
                    OperationFeedbackCenter.show(message, OperationFeedbackType.Error)
                    return@launch
                }
                if (keepLoadedContent.not()) {
                    lastLoadedKey = null
                    lastLoadedAtMs = null
                    _uiState.value = UiState.Failed(message, loadKey = loadKey)
                    return@launch
                }
                // Fallback to downloaded content; as with the offline path, lastLoadedAtMs is not
                // updated.
                val offline = withContext(Dispatchers.IO) { readAggregateOutcome(guideId, error, signedIn) }
                if (requestIsCurrent(generation, token).not()) return@launch
                _uiState.value = when (offline) {
                    OfflineRouteDetailSource.Outcome.Unavailable -> UiState.Failed(message, error.isOfflineFailure(), loadKey)
                    is OfflineRouteDetailSource.Outcome.ExpiredLocked -> UiState.ExpiredLocked(offline.expiryDateText, loadKey)
                    is OfflineRouteDetailSource.Outcome.Loaded -> UiState.Loaded(offline.route, loadKey)
                }
                return@launch
            }
            if (requestIsCurrent(generation, token).not()) return@launch
            val route = aggregate.route
            val expiryContract = aggregate.native?.access?.expiry
            // A DAY_INCLUSIVE contract whose deadline has passed locks the route even though the
            // server returned data; checkNotNull throws IllegalStateException if the deadline is
            // null.
            if (expiryContract?.kind == "DAY_INCLUSIVE" && System.currentTimeMillis() >= checkNotNull(expiryContract.deadlineMillis())) {
                requestInFlight = false
                lastLoadedKey = null
                lastLoadedAtMs = null
                _uiState.value = UiState.ExpiredLocked(offlineExpiryDateText(aggregate.native!!.access!!.endAt), loadKey)
                return@launch
            }
            // Renewal runs only with access granted, no expiry contract, and a native payload
            // whose guideId matches the requested id.
            if (route.hasAccess && expiryContract == null && aggregate.native?.guideId == guideId) {
                val persisted = withContext(Dispatchers.IO) {
                    refreshRenewal(
                        renewalCandidate = renewalCandidate,
                        aggregate = aggregate,
                        generation = generation,
                        tokenSnapshot = token,
                    )
                }
                if (requestIsCurrent(generation, token).not()) return@launch
                // A failure to persist the renewal only warns; the freshly loaded route is still
                // shown.
                if (persisted == OfflineRenewalResult.PersistenceFailed) {
                    OperationFeedbackCenter.show("离线内容的有效期暂未更新，请联网重试或重新下载", OperationFeedbackType.Error)
                }
            }
            requestInFlight = false
            // Recording the key and monotonic time marks this as a successful online load for
            // refreshOnResume and for finishEntitlementRefresh, which compares the time against
            // its snapshot.
            lastLoadedKey = loadKey
            lastLoadedAtMs = SystemClock.elapsedRealtime()
            _uiState.value = UiState.Loaded(route, loadKey)
            // Metrics are a second, optional pass: a null result or a superseded request leaves
            // the first Loaded state in place.
            if (requestIsCurrent(generation, token).not()) return@launch
            val metrics = loadRouteMetrics(route, signedIn, token)
            if (metrics == null || requestIsCurrent(generation, token).not()) return@launch
            _uiState.value = UiState.Loaded(
                route = RouteMetricsAccessPolicy.attach(route, metrics),
                loadKey = loadKey,
            )
        }
    }

    /**
     * All three must hold: the generation is still the latest, the request token is still active,
     * and the stored token has not changed since, so a sign-out or account switch mid-load drops
     * the result.
     */
    internal fun requestIsCurrent(generation: Long, token: String?): Boolean =
        RouteDetailRefreshPolicy.shouldApply(generation, requestGeneration) &&
            activeRequestToken == token &&
            readToken().takeUnless { it.isNullOrBlank() } == token

    private suspend fun loadAggregate(
        guideId: Int,
        signedIn: Boolean,
        token: String?,
        onV2Access: suspend (NativeRouteDetail) -> Unit,
    ): OnlineAggregate = supervisorScope {
        val service = apiFactory()
        val auth = ExplicitAuthToken(token ?: "")
        val detailDeferred = async { fetchRouteDetail(service, guideId, auth) }
        val journeyDeferred = async { JourneyDeferredFetch(service, guideId, signedIn, auth)() }
        // The helper and minor fetches, like native, run only when signed in and otherwise yield
        // null.
        val helperDeferred = async { if (signedIn) HelperDeferredFetch(service, guideId, signedIn, auth)() else null }
        val minorDeferred = async { if (signedIn) MinorDeferredFetch(service, guideId, signedIn, auth)() else null }
        val nativeDeferred = async {
            if (!signedIn) null
            else NativeDeferredFetch(signedIn, service, guideId, auth, onV2Access, detailDeferred)()
        }
        val photosDeferred = async { PhotosDeferredFetch(this@RouteDetailViewModel, service, guideId, auth)() }
        val billingDeferred = async { loadSvipInfo(signedIn, service, auth) }

        val nativePayload = nativeDeferred.await()
        val journeyResult = journeyDeferred.await()
        val minorResult = minorDeferred.await()
        val payload = detailDeferred.await()
        val journey = journeyResult.data
        val accessAuthoritative = journeyResult.authenticated
        val helper = helperDeferred.await()?.data
        val photosPayload = photosDeferred.await()
        val billing = billingDeferred.await()
        val minorAccess = minorResult?.data
        // A missing minor result counts as not authoritative.
        val minorAuthoritative = minorResult?.authenticated == true

        OnlineAggregate(
            route = RouteDetailAggregateMapper.map(
                RouteDetailAggregateInput(guideId, signedIn, payload, journey, accessAuthoritative, helper, nativePayload, photosPayload, billing, minorAccess, minorAuthoritative),
            ),
            native = nativePayload,
        )
    }

    private suspend fun loadRouteMetrics(
        route: RouteDetailData,
        signedIn: Boolean,
        token: String?,
    ): NativeRouteMetrics? {
        // The policy gate runs first; a mapper Failure and any thrown error other than
        // cancellation both yield null.
        if (RouteMetricsAccessPolicy.shouldRequest(route, signedIn).not()) return null
        return optional {
            val response = apiFactory().nativeRouteMetrics(route.routeId, ExplicitAuthToken(token ?: ""))
            when (val result = NativeRouteMetricsMapper.routeMetrics(response)) {
                is NativeReadResult.Success -> result.value
                is NativeReadResult.Failure -> null
            }
        }
    }

    // Runs the block and yields null on any failure other than cancellation.
    internal suspend fun <T> optional(block: suspend () -> T?): T? = try {
        block()
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        null
    }

    /**
     * Keeps the raw native payload beside the mapped route because the expiry check and
     * refreshRenewal need it.
     */
    internal data class OnlineAggregate(
        val route: RouteDetailData,
        val native: NativeRouteDetail?,
    )

    override fun onCleared() {
        /**
         * Bumping the generation makes any coroutine still running fail requestIsCurrent and drop
         * its result.
         */
        requestGeneration += 1
        requestInFlight = false
        super.onCleared()
    }
}

/**
 * Returns Loading when the state belongs to another key. For example, Loaded for guide 5 while the
 * screen asks for guide 7 gives Loading, while a Failed with no key is shown for any key.
 */
internal fun visibleRouteDetailState(
    state: RouteDetailViewModel.UiState,
    currentKey: RouteDetailLoadKey,
): RouteDetailViewModel.UiState =
    when (state) {
        is RouteDetailViewModel.UiState.Loaded -> if (state.loadKey == currentKey) state else RouteDetailViewModel.UiState.Loading
        is RouteDetailViewModel.UiState.ExpiredLocked -> if (state.loadKey == currentKey) state else RouteDetailViewModel.UiState.Loading
        is RouteDetailViewModel.UiState.Failed -> if (state.loadKey == null || state.loadKey == currentKey) state else RouteDetailViewModel.UiState.Loading
        RouteDetailViewModel.UiState.Loading -> state
    }
