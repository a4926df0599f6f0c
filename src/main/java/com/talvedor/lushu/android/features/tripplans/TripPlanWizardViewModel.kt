/*
 * Runs a trip-plan creation wizard: it loads a list of routes, tracks the chosen route and start
 * mode, and checks whether the user may use a route before moving on. Every change is a copy of
 * the current value in one MutableStateFlow, which the screen observes. load fetches routes for a
 * keyword and cancels any earlier fetch. requestNext gets a request from the session gate, queries
 * route access, and turns the gate's decision into readyRoute, loginRequested or unlockOffer.
 * These stay set until consumeReadyRoute, consumeLoginRequest or dismissUnlockOffer clears them.
 */
package com.talvedor.lushu.android.features.tripplans

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.routedetail.access.RouteAccessQuery
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TripPlanWizardViewModel(
    application: Application,
    readToken: () -> String?,
) : AndroidViewModel(application) {
    /**
     * Builds the token reader from the shared TokenStore, so the primary constructor can take any
     * readToken function.
     */
    constructor(application: Application) : this(
        application,
        readToken = TokenStore.shared(application)::readToken,
    )

    /**
     * begin returns null when no request can start, and requestNext reports that as an account
     * change; isCurrent later decides whether a finished check may still update state.
     */
    private val session = TripPlanCreationSessionGate(readToken)
    private val _state = MutableStateFlow(TripPlanWizardState())
    val state: StateFlow<TripPlanWizardState> = _state
    /**
     * Holds the running route fetch so that a newer load can cancel it.
     */
    private var loadJob: Job? = null

    /**
     * The keyword defaults to the stored one, so load() reloads with whatever updateKeyword last
     * stored.
     */
    fun load(keyword: String = _state.value.keyword) {
        // Cancelling stops an older, slower fetch from overwriting the results for a newer
        // keyword.
        loadJob?.cancel()
        _state.value = _state.value.copy(
            keyword = keyword,
            isLoading = true,
            error = null,
        )
        loadJob = viewModelScope.launch {
            // Any exception thrown here, including the error() below, goes to onFailure, which
            // empties routes and selection and sets a user-facing message.
            runCatching {
                val service = ApiClient.service(getApplication())
                // Surrounding spaces are trimmed, and a keyword of only spaces is sent as null: "
                // " becomes null, and " lake " becomes "lake".
                val response = service.allRoutesGuides(
                    keyword = keyword.trim().ifBlank { null },
                )
                // A response that is not a success becomes an exception whose message is
                // displayMessage.
                if (!response.isSuccess) {
                    error(response.displayMessage)
                }
                TripPlanWizardMapper.routes(response.data)
            }.onSuccess { routes ->
                // Keep the current selection if it is still listed, otherwise fall back to the first route.
                val selected = _state.value.selectedRouteId
                    ?.takeIf { current -> routes.any { it.id == current } }
                    ?: routes.firstOrNull()?.id
                // For example, a selected id 7 is kept if 7 is still listed; otherwise the list
                // [3, 5] selects 3, and an empty list selects null.
                _state.value = _state.value.copy(
                    routes = routes,
                    selectedRouteId = selected,
                    isLoading = false,
                )
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    routes = emptyList(),
                    selectedRouteId = null,
                    isLoading = false,
                    error = error.userVisibleMessage("线路加载失败"),
                )
            }
        }
    }

    fun setMode(mode: TripPlanStartMode) {
        _state.value = _state.value.copy(mode = mode)
    }

    fun updateKeyword(keyword: String) {
        _state.value = _state.value.copy(keyword = keyword)
    }

    /**
     * Any access error belonged to the previously chosen route, so it is cleared.
     */
    fun selectRoute(id: Int) {
        _state.value = _state.value.copy(selectedRouteId = id, accessError = null)
    }

    fun requestNext(route: TripPlanWizardRoute) {
        // While a check is in flight, further calls do nothing.
        if (_state.value.isCheckingAccess) return
        val request = session.begin(false)
        if (request == null) {
            _state.value = _state.value.copy(
                accessError = TripPlanCopy.accountChangedReopen("新建计划页"),
            )
            return
        }
        // Clears the previous route's error and offer so they do not show during the new check.
        _state.value = _state.value.copy(
            isCheckingAccess = true,
            accessError = null,
            unlockOffer = null,
        )
        // The result is dropped when session no longer considers this request current, so a stale
        // check only clears isCheckingAccess.
        viewModelScope.launch {
            runCatching {
                val service = ApiClient.service(getApplication())
                // Signed-in status comes from whether the captured token is blank, and the query
                // uses that same token.
                val access = RouteAccessQuery.fetchRoute(
                    api = service,
                    guideId = route.id,
                    isSignedIn = request.token.isNotBlank(),
                    withMemberPrice = true,
                    auth = ExplicitAuthToken(request.token),
                )
                // The gate turns the access state and prices into Granted, LoginRequired or
                // Blocked with an offer.
                TripPlanWizardGate.decide(
                    accessState = access.accessState,
                    guideId = route.id,
                    payRouteId = access.routeId,
                    priceText = access.priceText,
                    memberPriceText = access.memberPriceText,
                )
            }.let { result ->
                if (!session.isCurrent(request)) {
                    _state.value = _state.value.copy(isCheckingAccess = false)
                    return@launch
                }
                result.onSuccess { decision ->
                    when (decision) {
                        TripPlanWizardGateDecision.Granted -> {
                            _state.value = _state.value.copy(isCheckingAccess = false, readyRoute = route)
                        }
                        TripPlanWizardGateDecision.LoginRequired -> {
                            _state.value = _state.value.copy(isCheckingAccess = false, loginRequested = true)
                        }
                        is TripPlanWizardGateDecision.Blocked -> {
                            // The offer stays set until dismissUnlockOffer runs or the next
                            // requestNext clears it.
                            _state.value = _state.value.copy(isCheckingAccess = false, unlockOffer = decision.offer)
                        }
                    }
                }.onFailure { error ->
                    _state.value = _state.value.copy(
                        isCheckingAccess = false,
                        accessError = error.userVisibleMessage("暂时没能确认这条线路是否已解锁，请稍后重试"),
                    )
                }
            }
        }
    }

    fun dismissUnlockOffer() {
        _state.value = _state.value.copy(unlockOffer = null)
    }

    fun consumeReadyRoute() {
        _state.value = _state.value.copy(readyRoute = null)
    }

    fun consumeLoginRequest() {
        _state.value = _state.value.copy(loginRequested = false)
    }
}
