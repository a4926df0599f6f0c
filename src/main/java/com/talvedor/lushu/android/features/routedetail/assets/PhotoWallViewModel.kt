/*
 * Loads a route's photos page by page and publishes the merged list as a PhotoWallState flow.
 * loadFirstPage fixes the route and token and bumps a generation counter, and loadNextPage and
 * retry then go through loadPage, which runs one request at a time. Each request captures the
 * generation and token and is dropped before and after the network call if either has changed.
 * Results from an earlier route or sign-in therefore never reach the state.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.core.network.isOfflineFailure
import com.talvedor.lushu.android.core.network.userVisibleMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PhotoWallViewModel(
    application: Application,
    private val apiFactory: () -> PtlsApiService,
    private val readToken: () -> String?,
) : AndroidViewModel(application) {
    /**
     * Application-only constructor with the default API client and token store; the primary
     * constructor lets both be supplied instead.
     */
    constructor(application: Application) : this(
        application = application,
        apiFactory = { ApiClient.service(application) },
        readToken = TokenStore.shared(application)::readToken,
    )

    private val _state = MutableStateFlow(PhotoWallState())
    val state: StateFlow<PhotoWallState> = _state

    private var guideId: Int? = null
    private var pageToken: String? = null
    /**
     * Incremented on each reset, so a request can compare its captured value to detect that it is
     * stale.
     */
    private var generation: Long = 0L

    fun loadFirstPage(routeId: Int) {
        val token = readToken()?.takeIf { it.isNotBlank() }
        // Skips the reset when the same route and token already have a loaded page; a blank token
        // is treated as null.
        if (guideId == routeId && pageToken == token && _state.value.currentPage > 0) return
        guideId = routeId
        pageToken = token
        generation += 1L
        // The fresh state also clears loading, so page 1 is not blocked by an older in-flight
        // request, whose result will be discarded.
        _state.value = PhotoWallState()
        loadPage(1)
    }

    fun loadNextPage() {
        val current = _state.value
        if (current.loading || !current.canLoadMore) return
        loadPage(current.currentPage + 1)
    }

    /**
     * After a failure, currentPage still holds the last successful page, so retry asks for the
     * next one, or for page 1 if nothing has loaded. For example, if page 2 loaded and page 3
     * failed, retry requests page 3.
     */
    fun retry() = loadPage(if (_state.value.currentPage != 0) _state.value.currentPage + 1 else 1)

    private fun loadPage(page: Int) {
        val routeId = guideId ?: return
        val token = pageToken
        val request = generation
        // Setting loading synchronously below makes a second call rejected before the coroutine
        // even starts.
        if (!requestCurrent(request, token) || _state.value.loading) return
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            // Checked again because the token may change before the coroutine runs.
            if (!requestCurrent(request, token)) return@launch
            val result = runCatching {
                val api = apiFactory()
                val envelope = api.routePics(routeId, page, auth = ExplicitAuthToken(token.orEmpty()))
                // A non-success envelope becomes an exception with its display message, so it
                // takes the failure path.
                if (!envelope.isSuccess) error(envelope.displayMessage)
                RouteAssetMapper.photos(envelope.data, page)
            }
            // Drops the result if the route or token changed during the call, leaving the newer
            // state untouched.
            if (!requestCurrent(request, token)) return@launch
            // Page 1 or lower replaces the list, and later pages append and drop repeated ids,
            // keeping the first. totalPages is kept at least currentPage, so page 3 with a
            // reported 2 gives 3. A missing totalCount keeps the previous one. A failure keeps the
            // photos and page and sets only the error and offline flag.
            result.fold(
                onSuccess = { mapped ->
                    val nextPhotos = if (mapped.currentPage <= 1) mapped.photos
                    else (_state.value.photos + mapped.photos).distinctBy { it.id }
                    _state.value = _state.value.copy(
                        photos = nextPhotos,
                        loading = false,
                        currentPage = mapped.currentPage,
                        totalPages = mapped.totalPages.coerceAtLeast(mapped.currentPage),
                        totalCount = mapped.totalCount ?: _state.value.totalCount,
                    )
                },
                onFailure = { throwable ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = throwable.userVisibleMessage("照片加载失败"),
                        isOffline = throwable.isOfflineFailure(),
                    )
                }
            )
        }
    }

    // A request is still current only if neither the route nor the signed-in token changed since it started.
    private fun requestCurrent(request: Long, token: String?): Boolean =
        generation == request && pageToken == token && readToken()?.takeIf { it.isNotBlank() } == token
}
