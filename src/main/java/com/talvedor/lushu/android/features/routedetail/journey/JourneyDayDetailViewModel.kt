/*
 * Loads one journey day's detail and the signed-in account's membership state, and exposes each as
 * a StateFlow for the screen. Both loads follow the same pattern: snapshot the token, bump a
 * request counter, launch a coroutine, and drop the result if the counter, the remembered token or
 * the stored token has moved on. Detail loading checks the access policy first. It then reads
 * downloaded content when offline, or when a network error permits it; otherwise it calls the
 * public or authenticated endpoint and maps the response. Callers simply call load again, and
 * repeats with an unchanged key are ignored unless forced.
 */
package com.talvedor.lushu.android.features.routedetail.journey

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.MembershipStatusMapper
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import com.talvedor.lushu.android.core.network.canTryDownloadedContent
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.home.HomeMembershipState
import com.talvedor.lushu.android.features.home.homeMembershipStateOf
import com.talvedor.lushu.android.features.offline.OfflineJourneyDaySource
import com.talvedor.lushu.android.features.routedetail.access.JourneyDayAccessPolicy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The source, token reader and connectivity check are injectable; the secondary constructor wires
 * the real API source, token store and network check.
 */
class JourneyDayDetailViewModel internal constructor(
    application: Application,
    private val accountSource: JourneyDayAccountSource,
    private val readToken: () -> String?,
    private val isOnline: () -> Boolean
) : AndroidViewModel(application) {
    constructor(application: Application) : this(
        application = application,
        accountSource = ApiJourneyDayAccountSource(application),
        readToken = TokenStore.shared(application)::readToken,
        isOnline = { application.hasUsableInternetNetwork() }
    )

    /**
     * Idle holds only until the first load; Locked means the policy refuses detail; Failed carries
     * text ready for display.
     */
    sealed interface UiState {
        data object Idle : UiState
        data object Locked : UiState
        data object Loading : UiState
        data class Loaded(val payload: JourneyDetailPayload) : UiState
        data class Failed(val message: String) : UiState
    }

    private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
    val uiState: StateFlow<UiState> = _uiState

    private val _accountMembership = MutableStateFlow<HomeMembershipState?>(null)
    internal val accountMembership: StateFlow<HomeMembershipState?> = _accountMembership

    /**
     * loadedKey is set only when a load finishes or is locked, so a repeated call during Loading
     * starts a new request that supersedes the running one.
     */
    private var loadedKey: String? = null
    private var detailToken: String? = null
    /**
     * Each new request increments its counter, and a coroutine whose captured id no longer matches
     * discards its result.
     */
    private var detailRequestId = 0L
    private var membershipRequestId = 0L
    private var membershipRequested = false
    private var membershipToken: String? = null

    /**
     * Signing out bumps the id so any in-flight profile result is dropped, and resets state to
     * Inactive.
     */
    fun loadAccountMembership(isSignedIn: Boolean) {
        if (!isSignedIn) {
            membershipRequestId += 1
            membershipRequested = false
            membershipToken = null
            _accountMembership.value = HomeMembershipState.Inactive
            return
        }

        val token = readToken()?.takeIf { it.isNotBlank() }
        // The token is blank-normalised to null before comparing, and a change forgets the earlier
        // request so the new account is fetched.
        if (membershipToken != token) {
            membershipToken = token
            membershipRequested = false
            membershipRequestId += 1
        }
        // Once a token has been requested, further calls do nothing, even after a Failed result,
        // until the token changes or the user signs out.
        if (membershipRequested) return
        if (token == null) {
            _accountMembership.value = HomeMembershipState.Failed
            return
        }

        membershipRequested = true
        membershipRequestId += 1
        val requestId = membershipRequestId
        _accountMembership.value = HomeMembershipState.Syncing
        viewModelScope.launch {
            // A newer call can supersede this one before the coroutine starts, so currency is
            // checked before the network call too.
            if (!membershipIsCurrent(requestId, token)) return@launch
            // A non-success response and any thrown error both end as Failed.
            val state = runCatching {
                val response = accountSource.profile(token)
                if (!response.isSuccess) {
                    throw IllegalStateException(response.displayMessage)
                }
                MembershipStatusMapper.from(response.data).let { status ->
                    homeMembershipStateOf(status.isEffective, status.isLimited)
                }
            }.getOrElse {
                HomeMembershipState.Failed
            }
            // Only apply the result while the request and token are still current.
            if (membershipIsCurrent(requestId, token)) _accountMembership.value = state
        }
    }

    fun load(
        routeId: Int,
        journeyType: Int,
        journeyId: String,
        policy: JourneyDayAccessPolicy,
        force: Boolean = false
    ) {
        // The key includes the policy flag so switching between public and authenticated detail
        // reloads, e.g. route 12, type 1, id "a" gives "12:1:a:true".
        val key = "$routeId:$journeyType:$journeyId:${policy.usesAuthenticatedDetailAPI}"
        val currentToken = readToken()
        // The raw token is compared here, and a change clears the cache so the same key reloads
        // under the new account.
        if (detailToken != currentToken) {
            detailToken = currentToken
            loadedKey = null
        }
        if (!force && loadedKey == key) return
        // Incremented before the policy checks so a locked or token-less call also invalidates any
        // load still running.
        detailRequestId += 1
        val requestId = detailRequestId
        if (!policy.canLoadDetail) {
            loadedKey = key
            _uiState.value = UiState.Locked
            return
        }
        // loadedKey stays unset here, so the next call retries instead of returning early.
        if (policy.usesAuthenticatedDetailAPI && currentToken.isNullOrBlank()) {
            _uiState.value = UiState.Failed("账号有变化，请返回后重新打开行程详情")
            return
        }
        _uiState.value = UiState.Loading
        viewModelScope.launch {
            if (!detailIsCurrent(requestId, currentToken)) return@launch
            val result = runCatching {
                // When offline, missing downloaded data becomes a failure with a fixed message
                // rather than a network attempt.
                if (!isOnline()) {
                    OfflineJourneyDaySource.readDayDetail(
                        context = getApplication(),
                        routeId = routeId,
                        journeyType = journeyType,
                        journeyId = journeyId,
                        isOfflineFailure = true
                    ) ?: error("已下载的内容里没有这一天的行程详情")
                } else {
                    // Only a failed request may fall back to downloaded content.
                    val response = try {
                        when {
                            // currentToken is non-null here because a blank or null token already
                            // returned Failed above.
                            policy.usesAuthenticatedDetailAPI -> accountSource.authenticatedDay(journeyId, currentToken!!)
                            else -> accountSource.publicDay(journeyId)
                        }
                    } catch (error: Exception) {
                        // Only errors that canTryDownloadedContent accepts fall back; if nothing
                        // was downloaded, the original error is rethrown.
                        if (!error.canTryDownloadedContent()) throw error
                        return@runCatching OfflineJourneyDaySource.readDayDetail(
                            context = getApplication(),
                            routeId = routeId,
                            journeyType = journeyType,
                            journeyId = journeyId,
                            isOfflineFailure = true
                        ) ?: throw error
                    }
                    // An unsuccessful response is not a thrown exception, so it never reaches the
                    // downloaded-content fallback.
                    if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
                    JourneyDetailMapper.map(response.data)
                }
            }
            // A stale result leaves both loadedKey and the state untouched for the newer request.
            if (!detailIsCurrent(requestId, currentToken)) return@launch
            loadedKey = key
            _uiState.value = result.fold(
                onSuccess = { UiState.Loaded(it) },
                onFailure = { UiState.Failed(it.userVisibleMessage("行程详情加载失败")) }
            )
        }
    }
    /**
     * Reading the stored token again catches a sign-out or account switch that happened without a
     * new load call.
     */
    private fun detailIsCurrent(requestId: Long, token: String?): Boolean =
        detailRequestId == requestId && detailToken == token && readToken() == token

    private fun membershipIsCurrent(requestId: Long, token: String?): Boolean =
        membershipRequestId == requestId && membershipToken == token && readToken() == token
}
