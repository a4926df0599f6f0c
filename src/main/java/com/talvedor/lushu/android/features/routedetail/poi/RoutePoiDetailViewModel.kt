/*
 * Loads one POI's detail and exposes it as a UiState flow, trying the network first and falling
 * back to a downloaded offline package. Each load first asks the session gate for a request
 * carrying a token, and reports LoginRequired when none is given. Each accepted call bumps a
 * generation counter, and the result is published only if both the generation and the session
 * request are still current, so only the latest call lands. Private exception types carry failures
 * out of runCatching and are mapped to LoginRequired, NoEntitlement or a Failed message.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import com.talvedor.lushu.android.core.network.canTryDownloadedContent
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.offline.OfflinePoiDetailSource
import com.talvedor.lushu.android.features.tripplans.TripPlanCreationSessionGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RoutePoiDetailViewModel(
    application: Application,
    readToken: () -> String?,
) : AndroidViewModel(application) {
    /**
     * Reads the token from the shared TokenStore on each use.
     */
    constructor(application: Application) : this(
        application = application,
        readToken = TokenStore.shared(application)::readToken,
    )

    private val session = TripPlanCreationSessionGate(readToken)
    /**
     * Key of the last finished load, used to skip repeat calls with the same inputs. It is reset
     * after login failures.
     */
    private var loadedKey: String? = null

    sealed interface UiState {
        data object Loading : UiState
        data object LoginRequired : UiState
        data object NoEntitlement : UiState
        data class Loaded(val detail: RoutePoiDetail, val fromOfflinePackage: Boolean = false) : UiState
        data class Failed(val message: String) : UiState
    }

    private val _uiState = MutableStateFlow<UiState>(UiState.Loading)
    val uiState: StateFlow<UiState> = _uiState

    /**
     * Receipt text stays unchanged when setPendingReceipt is given blank content.
     */
    private val _pendingReceipt = MutableStateFlow<String?>(null)
    val pendingReceipt: StateFlow<String?> = _pendingReceipt

    fun setPendingReceipt(content: String) {
        if (content.isNotBlank()) _pendingReceipt.value = content
    }

    /**
     * Incremented on each accepted load, and a result whose generation no longer matches is
     * discarded.
     */
    private var loadGeneration = 0L

    fun load(
        pointId: String,
        force: Boolean = false,
        guideId: Int? = null,
        nativeRouteId: Int? = null,
    ) {
        val request = session.begin()
        // loadedKey is cleared so the next call after signing in is not skipped as a duplicate.
        if (request == null) {
            loadedKey = null
            _uiState.value = UiState.LoginRequired
            return
        }

        val application = getApplication<Application>()
        val usableInternet = application.hasUsableInternetNetwork()
        // Connectivity is part of the key, so "42:7:null:false" and "42:7:null:true" differ, and a
        // change in connectivity reloads even without force.
        val loadKey = "$pointId:$guideId:$nativeRouteId:$usableInternet"
        if (!force && loadedKey == loadKey) return
        val generation = ++loadGeneration
        _uiState.value = UiState.Loading
        viewModelScope.launch {
            // The session may have ended between scheduling and running, so the work is abandoned
            // before any request is made.
            if (!session.isCurrent(request)) return@launch
            val result = runCatching {
                // Without usable internet the offline package is the only source, and a miss
                // reports PoiOfflineUnavailable.
                if (!usableInternet) {
                    val offline = withContext(Dispatchers.IO) {
                        OfflinePoiDetailSource.read(
                            application,
                            pointId,
                            true,
                            guideId = guideId,
                            nativeRouteId = nativeRouteId,
                        )
                    } ?: throw PoiOfflineUnavailable()
                    // The second element of the pair marks whether the detail came from the
                    // offline package.
                    return@runCatching offline to true
                }

                runCatching {
                    val envelope = ApiClient.service(application).poiInfo(
                        pointId = pointId,
                        auth = ExplicitAuthToken(request.token),
                    )
                    when {
                        // Expired-token codes are checked before 10033 and the success flag, so
                        // they always map to LoginRequired.
                        AppConfig.TOKEN_EXPIRED_CODES.contains(envelope.code) ->
                            throw PoiLoginRequired()
                        // 10033: no entitlement to this content
                        envelope.code == 10033 -> throw PoiNoEntitlement()
                        !envelope.isSuccess -> throw BackendFailureException(envelope.code, envelope.displayMessage)
                    }
                    // An empty mapping throws a plain error, so it can still reach the offline
                    // fallback when the failure check allows it.
                    RoutePoiDetailMapper.map(envelope.data, pointId)
                        ?: error("游玩点详情为空")
                }.fold(
                    onSuccess = { remote -> remote to false },
                    onFailure = { networkError ->
                        // Fall back to downloaded content only for connectivity-type failures
                        val shouldTryDownloaded = networkError !is PoiLoginRequired &&
                            networkError !is PoiNoEntitlement &&
                            networkError !is BackendFailureException &&
                            (
                                networkError.canTryDownloadedContent() ||
                                    !application.hasUsableInternetNetwork()
                            )
                        if (!shouldTryDownloaded) throw networkError
                        val offline = withContext(Dispatchers.IO) {
                            // Same offline read as the no-internet path, and a miss replaces the
                            // original network error with PoiOfflineUnavailable.
                            OfflinePoiDetailSource.read(
                                application,
                                pointId,
                                true,
                                guideId = guideId,
                                nativeRouteId = nativeRouteId,
                            )
                        } ?: throw PoiOfflineUnavailable()
                        offline to true
                    },
                )
            }
            // A result from a superseded load or an ended session is dropped without touching
            // state.
            if (!session.isCurrent(request) || generation != loadGeneration) return@launch
            // Only a login failure leaves the key unset, so other failures and successes block
            // identical reloads unless force is passed.
            loadedKey = if (result.exceptionOrNull() is PoiLoginRequired) null else loadKey
            _uiState.value = result.fold(
                onSuccess = { (detail, fromOfflinePackage) ->
                    UiState.Loaded(
                        detail = detail,
                        fromOfflinePackage = fromOfflinePackage,
                    )
                },
                onFailure = {
                    when (it) {
                        is PoiLoginRequired -> UiState.LoginRequired
                        is PoiNoEntitlement -> UiState.NoEntitlement
                        is PoiOfflineUnavailable -> UiState.Failed(
                            "没有网络，这部分内容也还没下载。联网后再试，或提前下载离线内容。",
                        )
                        else -> UiState.Failed(it.userVisibleMessage("游玩点详情加载失败"))
                    }
                },
            )
        }
    }

    /**
     * Marker exceptions carry failure kinds through runCatching to the state mapping above.
     */
    private class PoiLoginRequired : Exception()
    private class PoiNoEntitlement : Exception()
    private class PoiOfflineUnavailable : Exception()
}
