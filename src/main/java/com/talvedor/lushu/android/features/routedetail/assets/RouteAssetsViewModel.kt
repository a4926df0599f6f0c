/*
 * Produces the route-map asset state for one guide: a content-asset security config, a tile
 * config, a watermark label and a user-facing message, published through a StateFlow. Each load
 * call resets the state, bumps a generation counter and starts a coroutine. Online, it fetches
 * security and tile configs and reads downloaded tiles only after a qualifying tile failure.
 * Offline, it reads only downloaded tiles and uses the conservative security config. After every
 * suspension the coroutine re-checks that its load is still current, so stale results are dropped.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.core.network.canTryDownloadedContent
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.offline.OfflineRouteTilesSource
import com.talvedor.lushu.android.features.routedetail.access.ContentAssetSecurityConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Loads the content-asset security config and the route map tile config for a guide.
 * Downloaded tiles are used when the device is offline, or when the online tile request
 * fails with an error that allows trying downloaded content.
 */
class RouteAssetsViewModel(
    application: Application,
    private val apiFactory: () -> PtlsApiService,
    private val readToken: () -> String?,
    private val isOnline: () -> Boolean,
) : AndroidViewModel(application) {
    /**
     * Wires the production API client, token store and connectivity check; the primary constructor
     * lets callers supply their own.
     */
    constructor(application: Application) : this(
        application,
        { ApiClient.service(application) },
        TokenStore.shared(application)::readToken,
        { application.hasUsableInternetNetwork() },
    )

    private val _state = MutableStateFlow(RouteAssetsState())
    val state: StateFlow<RouteAssetsState> = _state

    private var loadedKey: String? = null
    private var activeToken: String? = null
    /**
     * Incremented by every load that passes the dedupe check; each coroutine captures its value to
     * detect newer loads.
     */
    private var generation = 0L

    fun load(guideId: Int, allowTileConfig: Boolean) {
        // For example, guide 12 with tile config allowed gives "12:true".
        val key = "$guideId:$allowTileConfig"
        // Null, empty and blank tokens all become null, so they compare equal below.
        val token = readToken().orEmpty().takeIf { it.isNotBlank() }
        // Repeating the same guide, flag and token keeps the current state; a login or logout
        // forces a reload.
        if (loadedKey == key && activeToken == token) return
        loadedKey = key
        activeToken = token
        val currentGeneration = ++generation
        // Clears the previous guide's results before the new request finishes.
        _state.value = RouteAssetsState()

        viewModelScope.launch {
            // Reads the token store again, so a sign-in change during a request discards its
            // result even without a new load call.
            fun currentRequest(): Boolean =
                generation == currentGeneration && activeToken == token && readToken().orEmpty().takeIf { it.isNotBlank() } == token
            if (!currentRequest()) return@launch
            val app = getApplication<Application>()
            if (isOnline()) {
                val api = apiFactory()
                val auth = ExplicitAuthToken(token.orEmpty())
                // Catching here lets the tile request run even when the security call throws.
                val securityResult = runCatching { api.contentAssetSecurityConfig(auth) }
                if (!currentRequest()) return@launch
                val securityConfig = securityResult.getOrNull().let(RouteAssetMapper::securityResponse)
                // Security counts as used unless the call threw or the response explicitly reports
                // isSuccess false.
                val securityUsed = securityResult.isSuccess && securityResult.getOrNull()?.isSuccess != false
                val policyMessage = if (securityUsed) {
                    null
                } else {
                    "高清线路图暂时打不开，请稍后再试"
                }
                val tileResult = if (allowTileConfig) {
                    runCatching {
                        val envelope = api.routeMapTileConfig(guideId, auth)
                        // Turns an unsuccessful envelope into a caught failure carrying its
                        // display message, so it reaches the failure handling below.
                        if (!envelope.isSuccess) error(envelope.displayMessage)
                        RouteAssetMapper.tileContract(envelope.data)
                    }
                } else null
                val tileContract = tileResult?.getOrNull()
                val tileFailure = tileResult?.exceptionOrNull()
                // Downloaded tiles are only consulted when the online tile request failed
                val localTileContract = if (allowTileConfig && tileFailure != null && tileFailure.canTryDownloadedContent()) {
                    // Disk read runs on the IO dispatcher.
                    withContext(Dispatchers.IO) { OfflineRouteTilesSource.readConfig(app, guideId) }
                } else null
                if (!currentRequest()) return@launch
                // Downloaded tiles take precedence over online results for config, reason and
                // watermark; offlineRouteId is set only when they are used.
                _state.value = RouteAssetsState(
                    false,
                    tileConfig = localTileContract?.config ?: tileContract?.config,
                    tileAvailabilityReason = localTileContract?.availabilityReason
                        ?: tileContract?.availabilityReason
                        ?: RouteMapTileAvailabilityReason.UNKNOWN,
                    security = securityConfig,
                    watermarkLabel = (localTileContract ?: tileContract)?.watermarkText.orEmpty(),
                    message = if (localTileContract != null) {
                        null
                    } else {
                        // With a tile failure, the message comes from the error with policyMessage
                        // or the default text as fallback; otherwise it is policyMessage, which is
                        // null when security succeeded.
                        tileFailure?.let { error -> error.userVisibleMessage(policyMessage ?: "高清线路图暂时打不开，请稍后再试") } ?: policyMessage
                    },
                    offlineRouteId = guideId.takeIf { localTileContract != null },
                )
            } else {
                // No network calls on this path; with allowTileConfig false nothing is read, so
                // the message below is always set.
                val offlineTileContract = if (allowTileConfig) {
                    withContext(Dispatchers.IO) { OfflineRouteTilesSource.readConfig(app, guideId) }
                } else null
                if (!currentRequest()) return@launch
                // The conservative security config stands in for the remote one that cannot be
                // fetched offline.
                _state.value = RouteAssetsState(
                    false,
                    tileConfig = offlineTileContract?.config,
                    tileAvailabilityReason = offlineTileContract?.availabilityReason ?: RouteMapTileAvailabilityReason.UNKNOWN,
                    security = ContentAssetSecurityConfig.conservative,
                    watermarkLabel = offlineTileContract?.watermarkText.orEmpty(),
                    message = if (offlineTileContract == null) {
                        "已下载的内容里没有高清线路图，联网后可查看"
                    } else null,
                    offlineRouteId = guideId.takeIf { offlineTileContract != null },
                )
            }
        }
    }
}
