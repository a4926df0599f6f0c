/*
 * Drives the home screen by loading featured routes, recommendations, road notices, a route
 * summary, a membership offer, membership state, route regions and the device location, and
 * exposing each as a StateFlow. load is the single entry point and fans out to loaders that mostly
 * skip work already done. Featured routes are held in featuredSource and published only through
 * reconcileFeaturedCovers, after the recommends section has loaded and the route index fetch has
 * finished. A saved snapshot of featured routes is shown first so the screen is not empty while
 * those requests run.
 */
package com.talvedor.lushu.android.features.home

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.RouteCardMetricsMapper
import com.talvedor.lushu.android.core.network.RouteTagGroupMapper
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.roadconditions.RoadConditionMapper
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement

/**
 * The internal primary constructor takes the membership source and the token reader as parameters,
 * so both can be swapped without touching the network or the token store.
 */
class HomeViewModel internal constructor(
    application: Application,
    internal val membershipSource: HomeMembershipSource,
    internal val readToken: () -> String?,
) : AndroidViewModel(application) {
    /**
     * Production wiring, which reads the token from the shared TokenStore on every call rather
     * than once at construction.
     */
    constructor(application: Application) : this(
        application,
        ApiHomeMembershipSource(application),
        { TokenStore.shared(application).readToken() },
    )

    /**
     * Paging state for one list section: currentPage starts at 1 and hasLoaded turns true once a
     * result or an error has been applied.
     */
    data class SectionState(
        val items: List<HomeRouteItem> = emptyList(),
        val isLoading: Boolean = false,
        val error: String? = null,
        val currentPage: Int = 1,
        val hasMore: Boolean = false,
        val isLoadingMore: Boolean = false,
        val hasLoaded: Boolean = false,
    )

    private val _coreRoutes = MutableStateFlow(SectionState())

    val coreRoutes: StateFlow<SectionState> = _coreRoutes

    private val _recommends = MutableStateFlow(SectionState())

    val recommends: StateFlow<SectionState> = _recommends

    private val _routeRegions = MutableStateFlow<Map<Int, String>>(emptyMap())
    private val _routeIndexItems = MutableStateFlow<List<HomeRouteItem>>(emptyList())
    /**
     * Routes restored from HomeFeaturedSnapshot; reused as a fallback for covers, metrics and tags
     * when the route index comes back empty.
     */
    private var cachedFeatured: List<HomeRouteItem> = emptyList()
    /**
     * Ids and cover URLs of the first eight published routes from the last cover-cache write; used
     * to skip rewriting an unchanged cache.
     */
    private var savedFeaturedCoverSignature: List<Pair<Int?, String?>>? = null
    private var routeRegionsRequested = false
    /**
     * Stays null until homeCoreList succeeds, so a failed load is retried on the next load call
     * while a successful one is never refetched.
     */
    private var featuredSource: List<HomeRouteItem>? = null
    /**
     * Set after the index fetch returns, even with no rows, so reconciliation is not blocked by an
     * empty or failed index.
     */
    private var routeIndexFinished = false
    /**
     * Makes the snapshot read happen at most once per ViewModel.
     */
    private var featuredHydrated = false

    internal val _membership = MutableStateFlow<HomeMembershipState>(HomeMembershipState.Syncing)
    val membership: StateFlow<HomeMembershipState> = _membership

    private val _membershipSessionIdentity = MutableStateFlow<Long?>(null)
    val membershipSessionIdentity: StateFlow<Long?> = _membershipSessionIdentity

    internal var membershipRequestId = 0L
    private val _location = MutableStateFlow<HomeLocationState>(HomeLocationState.NeedsPermission)
    val location: StateFlow<HomeLocationState> = _location
    private val _notices = MutableStateFlow<List<HomeRoadNotice>>(emptyList())
    val notices: StateFlow<List<HomeRoadNotice>> = _notices
    private val _routeSummary = MutableStateFlow<RouteSummary?>(null)
    val routeSummary: StateFlow<RouteSummary?> = _routeSummary
    private val _membershipOffer = MutableStateFlow<HomeMembershipOffer?>(null)
    val membershipOffer: StateFlow<HomeMembershipOffer?> = _membershipOffer

    /**
     * tryEmit never suspends here: with two extra slots and DROP_OLDEST, a third unread message
     * pushes out the oldest.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 2, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val messages: SharedFlow<String> = _messages
    private var locationFailureCount = 0
    private var featuredLoading = false
    internal val _overviewMapAccess = MutableStateFlow<Boolean?>(null)
    val overviewMapAccess: StateFlow<Boolean?> = _overviewMapAccess

    fun load(isSignedIn: Boolean, context: Context, sessionIdentity: Long) {
        // The snapshot is published with hasLoaded = true so cached routes appear before any
        // request finishes.
        if (!featuredHydrated) {
            featuredHydrated = true
            cachedFeatured = HomeFeaturedSnapshot.read(getApplication())
            if (cachedFeatured.isNotEmpty()) {
                _coreRoutes.value = SectionState(items = cachedFeatured, hasLoaded = true)
            }
        }
        loadFeatured()
        loadSection(_recommends, pageSize = 10, mapper = RecommendItemFunction(this)) {
            ApiClient.service(getApplication()).recommendsList(limit = 10).dataOrThrow()
        }
        loadNotice()
        loadRouteSummary()
        loadMembershipOffer()
        loadMembership(isSignedIn, sessionIdentity)
        loadRouteRegions()
        // Locating starts automatically only from NeedsPermission, so a Located or Failed state is
        // kept across later load calls until locate is called directly.
        if (!hasLocationPermission(context)) {
            _location.value = HomeLocationState.NeedsPermission
        } else if (_location.value == HomeLocationState.NeedsPermission) {
            locate(context)
        }
    }

    private fun loadRouteSummary() {
        // Skips the request once a summary exists; a failed or unsuccessful response leaves it
        // null, so the next load tries again.
        if (_routeSummary.value != null) return
        viewModelScope.launch {
            val summary = runCatching {
                val response = ApiClient.service(getApplication()).routesSummary()
                if (response.isSuccess) RouteSummary.from(response.data) else null
            }.getOrNull()
            if (summary != null) _routeSummary.value = summary
        }
    }

    private fun loadMembershipOffer() {
        if (_membershipOffer.value != null) return
        viewModelScope.launch {
            val response = runCatching { ApiClient.service(getApplication()).svipInfo() }.getOrNull() ?: return@launch
            if (!response.isSuccess) return@launch
            val price = JsonUtils.double(response.data, "price")
                ?.takeIf { it > 0.0 }
                ?.let { value ->
                    HomeMembershipOffer(priceText = if (value % 1.0 == 0.0) value.toInt().toString() else value.toString())
                }
            if (price != null) _membershipOffer.value = price
        }
    }

    fun loadMembership(isSignedIn: Boolean, sessionIdentity: Long) {
        // Each call takes a fresh id before any branch, and the id is passed to the launched load.
        val requestId = ++membershipRequestId
        _membershipSessionIdentity.value = sessionIdentity
        // Map access is cleared on every call so a value from the previous session is not shown
        // while membership is re-resolved.
        _overviewMapAccess.value = null
        if (!isSignedIn) {
            _membership.value = HomeMembershipState.Inactive
            return
        }
        // A signed-in user with a null or blank token is marked Failed without any network call.
        val token = readToken()?.takeIf { it.isNotBlank() }
        if (token == null) {
            _membership.value = HomeMembershipState.Failed
            return
        }
        _membership.value = HomeMembershipState.Syncing
        viewModelScope.launch { loadMembership(requestId, token) }
    }

    fun onLocationPermissionDenied() {
        _location.value = HomeLocationState.NeedsPermission
    }

    fun locate(context: Context) {
        if (!hasLocationPermission(context)) {
            _location.value = HomeLocationState.NeedsPermission
            return
        }
        // Guards against starting a second lookup while one is still running.
        if (_location.value == HomeLocationState.Locating) return
        _location.value = HomeLocationState.Locating
        viewModelScope.launch {
            // A lookup that takes longer than 8 seconds yields null and is handled the same as
            // finding no location.
            val location = withTimeoutOrNull(8_000L) { locateLocation(context) }
            if (location == null) {
                onLocationFailure()
                return@launch
            }
            // When reverse geocoding gives no place name, a fixed fallback label is shown instead,
            // and the location still counts as found.
            val displayLocation = reverseGeocode(context.applicationContext, location) ?: "当前位置"
            locationFailureCount = 0
            _location.value = HomeLocationState.Located(displayLocation)
        }
    }

    fun hasLocationPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == 0 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == 0

    private fun onLocationFailure() {
        locationFailureCount += 1
        _location.value = HomeLocationState.Failed
        // The first failure only sets Failed; the second and later consecutive failures also post
        // a message, and a successful locate resets the count.
        if (locationFailureCount >= 2) {
            _messages.tryEmit("定位失败，请检查定位权限或网络")
        }
    }

    private fun loadNotice() {
        // Once notices are loaded they are not fetched again.
        if (_notices.value.isNotEmpty()) return
        viewModelScope.launch {
            val response = runCatching { ApiClient.service(getApplication()).roadConditionList() }.getOrNull()
                ?: return@launch
            if (response.isSuccess) _notices.value = HomeRoadNoticePolicy.fromItems(RoadConditionMapper.list(response.data))
        }
    }

    private fun loadFeatured() {
        // Blocks overlapping requests and any refetch after a success.
        if (featuredLoading || featuredSource != null) return
        featuredLoading = true
        _coreRoutes.value = _coreRoutes.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            runCatching { ApiClient.service(getApplication()).homeCoreList().dataOrThrow() }
                .onSuccess { data ->
                    featuredLoading = false
                    featuredSource = JsonUtils.array(data)
                        .mapNotNull(::routeItem)
                        .distinctBy { it.id }
                    // Success does not clear isLoading here; the section stays loading until
                    // reconcileFeaturedCovers publishes the merged list.
                    reconcileFeaturedCovers()
                }
                .onFailure {
                    featuredLoading = false
                    val current = _coreRoutes.value
                    _coreRoutes.value = current.copy(
                        isLoading = false,
                        error = if (current.items.isEmpty()) it.userVisibleMessage("加载失败") else null,
                        hasLoaded = true,
                    )
                }
        }
    }

    private fun loadRouteRegions() {
        if (routeRegionsRequested) return
        // Marked before the coroutine starts, so the index is requested once per ViewModel
        // whatever the outcome.
        routeRegionsRequested = true
        viewModelScope.launch {
            val service = ApiClient.service(getApplication())
            val routeRows = fetchHomeRouteIndexPages(250) { page, size ->
                routeRegionsWithTimeout(service, page, size)
            }
            routeIndexFinished = true
            _routeIndexItems.value = routeRows.mapNotNull(::routeItem)
            // Rows for which homeRouteRegionEntry returns null are left out of the id-to-region
            // map.
            _routeRegions.value = routeRows.mapNotNull(::homeRouteRegionEntry).toMap()
            reconcileFeaturedCovers()
        }
    }

    private fun loadSection(
        target: MutableStateFlow<SectionState>,
        pageSize: Int? = null,
        mapper: (JsonElement) -> HomeRouteItem? = ::routeItem,
        fetch: suspend () -> JsonElement?,
    ) {
        // A section that is loading or already has items is not reloaded; a section that failed
        // with no items can be loaded again.
        if (target.value.isLoading || target.value.items.isNotEmpty()) return
        target.value = target.value.copy(isLoading = true, error = null)
        viewModelScope.launch { loadSection(target, fetch, mapper, pageSize) }
    }

    fun loadMoreRecommends() {
        val current = _recommends.value
        // Paging stops while the first page is loading, while a page is in flight, or after a
        // short page has cleared hasMore.
        if (current.isLoadingMore || !current.hasMore || current.isLoading) return
        val nextPage = current.currentPage + 1
        _recommends.value = current.copy(isLoadingMore = true)
        viewModelScope.launch {
            runCatching {
                ApiClient.service(getApplication()).recommendsList(page = nextPage, limit = 10).dataOrThrow()
            }.onSuccess { data ->
                val array = JsonUtils.array(data)
                val items = array.mapNotNull(::recommendItem)
                // The new state is built from the snapshot taken before the request, so fields are
                // reset to those values plus the appended page.
                _recommends.value = current.copy(
                    items = appendRecommendPage(current.items, items),
                    currentPage = nextPage,
                    hasMore = array.size >= 10,
                    isLoadingMore = false,
                )
            }.onFailure {
                _recommends.value = current.copy(isLoadingMore = false)
            }
            // Runs on success and failure so featured routes can pick up data from the added
            // recommendations.
            reconcileFeaturedCovers()
        }
    }

    // Publishes the featured routes once recommends and the route index are both available,
    // enriching them with covers, metrics, tags, pricing and regions from those sources.
    internal fun reconcileFeaturedCovers() {
        val current = _coreRoutes.value
        var merged = featuredSource ?: return
        // Until both sources are ready, nothing is published and the section keeps its snapshot
        // items and loading flag.
        if (_recommends.value.hasLoaded && routeIndexFinished) {
            val recommendRoutes = _recommends.value.items.routesOnly()
            if (recommendRoutes.isNotEmpty()) {
                // Recommend data is merged first and index data second, so the index can replace
                // values taken from recommendations.
                merged = merged.mergeHomeRouteCovers(recommendRoutes)
                    .mergeHomeRouteMetrics(recommendRoutes)
                    .mergeHomeRouteTagGroups(recommendRoutes)
                    .mergeHomeRoutePricing(recommendRoutes)
            }
            val indexRoutes = _routeIndexItems.value
            if (indexRoutes.isNotEmpty()) {
                merged = merged.mergeHomeRouteCovers(indexRoutes)
                    .mergeHomeRouteMetrics(indexRoutes)
                    .mergeHomeRouteTagGroups(indexRoutes)
                    .mergeHomeRoutePricing(indexRoutes)
            }
            // Snapshot data fills gaps only when the index returned no routes.
            val displaySource = if (indexRoutes.isEmpty() && cachedFeatured.isNotEmpty()) {
                merged.mergeHomeRouteCovers(cachedFeatured)
                    .mergeHomeRouteMetrics(cachedFeatured)
                    .mergeHomeRouteTagGroups(cachedFeatured)
            } else {
                merged
            }
            merged = displaySource.mergeHomeRouteRegion(_routeRegions.value)
            _coreRoutes.value = current.copy(items = merged, isLoading = false, error = null, hasLoaded = true)
            // The snapshot is saved only when index data was merged, so a result lacking index
            // data does not replace a richer snapshot.
            if (indexRoutes.isNotEmpty()) HomeFeaturedSnapshot.save(getApplication(), merged)
            val signature = merged.take(8).map { it.id to it.coverImage?.initialUrl }
            // The cover cache is rewritten only when the first eight ids or their initial cover
            // URLs differ from the last write.
            if (indexRoutes.isNotEmpty() && signature != savedFeaturedCoverSignature) {
                HomeFeaturedCoverCache.save(getApplication(), merged)
                savedFeaturedCoverSignature = signature
            }
        }
    }

    /**
     * Returns null unless both a kind and an id can be read; the kind is then copied onto the
     * built item.
     */
    internal fun recommendItem(element: JsonElement): HomeRouteItem? =
            homeRecommendKind(element)?.let { kind ->
                homeRecommendId(element, kind)?.let { id ->
                    buildRouteItem(element, id)?.copy(kind = kind)
                }
            }

    private fun routeItem(element: JsonElement): HomeRouteItem? =
            buildRouteItem(element, homeRouteGuideId(element))

    private fun buildRouteItem(element: JsonElement, id: Int?): HomeRouteItem? {
        // An item needs both an id and a title; if either is missing the element is dropped.
        val safeId = id ?: return null
        val title = JsonUtils.string(element, "title", "name") ?: return null
        val cover = JsonUtils.string(element, "coverImgPath", "coverImg", "imgPath", "cover")
        val pricing = homeRoutePricing(element)
        val images = homeRouteImages(element)
        return HomeRouteItem(
                id = safeId,
                title = title,
                subtitle = homeRouteSubtitle(element),
                coverURL = cover?.let { ImageVariantSelector.normalizeUrl(it) },
                priceText = pricing.priceText,
                isFree = pricing.isFree,
                coverImage = images.card,
                thumbnailImage = images.thumbnail,
                tagGroups = RouteTagGroupMapper.parse(element),
                metrics = RouteCardMetricsMapper.parse(element),
                hasExplicitPricing = pricing.isExplicit,
        )
    }

    internal suspend fun currentLocation(context: Context): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return null
        val preciseAllowed =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED
        // A provider enabled check that throws counts as disabled; if homeLocationProvider picks
        // no provider, no lookup is attempted.
        val provider = homeLocationProvider(
                sdkInt = Build.VERSION.SDK_INT,
                hasFinePermission = preciseAllowed,
                networkEnabled = runCatching {
                    manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                }.getOrDefault(false),
                gpsEnabled = runCatching {
                    manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                }.getOrDefault(false),
        ) ?: return null
        return try {
            // Before API 30 (R) the last known fix is returned, which may be stale or null; newer
            // versions ask for a current fix.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                manager.getLastKnownLocation(provider)
            } else {
                // The callback runs on the main executor and resumes the coroutine with the fix,
                // which can be null.
                suspendCancellableCoroutine { continuation ->
                    manager.getCurrentLocation(
                        provider,
                        null,
                        context.mainExecutor,
                    ) { location -> continuation.resume(location) }
                }
            }
        } catch (_: SecurityException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Runs on the IO dispatcher because this Geocoder call blocks; at most one address is asked
     * for, and any exception or empty result gives null.
     */
    private suspend fun reverseGeocode(context: Context, location: Location): String? = withContext(Dispatchers.IO) {
        runCatching {
            @Suppress("DEPRECATION")
            Geocoder(context, Locale.getDefault())
                .getFromLocation(location.latitude, location.longitude, 1)
                ?.firstOrNull()
                ?.let { address -> address.locality ?: address.subLocality ?: address.adminArea }
        }.getOrNull()
    }

}
