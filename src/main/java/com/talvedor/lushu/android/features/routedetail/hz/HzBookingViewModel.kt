/*
 * Runs a hotel-booking flow against the Huazhu backend: it checks login, membership and share
 * consent, reads the profile, queries whether the account is opened, may ask for a real name, then
 * fetches a launch URL that the UI takes once. Each asynchronous step carries the request id and
 * token it started with, and requestIsCurrent drops its result when the counter moved, the account
 * changed or the availability lease stopped being valid. resetForToken clears all flow state and
 * binds the current token. While the name popup is open, startBooking suspends on a
 * CompletableDeferred that submitName, cancelName or a reset completes.
 */
package com.talvedor.lushu.android.features.routedetail.hz

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.JsonUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Booking state is kept in memory only. Just the share consent is persisted, never the launch
 * URL or query results.
 */
class HzBookingViewModel internal constructor(
    application: Application,
    private val source: HzBookingSource,
    private val availability: HuazhuAvailabilityController,
    private val readToken: () -> String?,
) : AndroidViewModel(application) {
    /**
     * Wires default collaborators; the internal primary constructor accepts any source,
     * availability controller and token reader.
     */
    constructor(application: Application) : this(
        application,
        ApiHzBookingSource(application),
        HuazhuAvailabilityStore.shared(application),
        TokenStore.shared(application)::readToken,
    )

    /**
     * The whole screen state as one immutable snapshot; every update copies it, so fields not
     * named keep their values, and UiState() is the idle state a reset restores.
     */
    data class UiState(
        val isLoading: Boolean = false,
        val confirmedOpen: Boolean = false,
        val activationFailed: Boolean = false,
        val toastMessage: String? = null,
        val showShareConsent: Boolean = false,
        val showNamePopup: Boolean = false,
        val namePopupInput: String = "",
        val webUrl: String? = null,
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState
    /**
     * Each new flow or cancellation increments this, so coroutines holding an older id give up.
     * Example: trigger takes id 5, cancelShareConsent moves it to 6, and startBooking(5, …) then
     * fails requestIsCurrent.
     */
    private var requestId = 0L
    /**
     * Account the current state belongs to; entry points compare it with readToken() to detect a
     * login switch.
     */
    private var boundToken: String? = null
    /**
     * Set only while startBooking waits for the name popup.
     */
    private var nameConfirmation: CompletableDeferred<Boolean>? = null
    /**
     * Id of a trigger parked behind the consent dialog, resumed by confirmShareConsent.
     */
    private var pendingConsentRequestId: Long? = null
    /**
     * Time, in availability.now() units, from which a stored webUrl is refused; 0 means no launch
     * URL was issued.
     */
    private var launchExpiresAt = 0L
    /**
     * Lease captured after a successful availability refresh; it is cleared whenever a new request
     * starts.
     */
    private var availabilityLease: HuazhuLease? = null

    /**
     * When a lease is held and a new availability state makes it invalid, the whole flow is
     * cancelled. With no lease held, emissions are ignored.
     */
    init {
        viewModelScope.launch {
            availability.state.collect {
                if (availabilityLease != null && !availability.valid(availabilityLease)) {
                    cancelPending()
                }
            }
        }
    }

    /**
     * Rebinds to whatever token is stored now, so after logout it clears state and binds null.
     */
    fun cancelPending() = resetForToken(readToken())
    /**
     * Only code 24010 counts as a pause. The availability is invalidated and the flow cancelled,
     * and true tells the caller to stop.
     */
    private fun pauseIfNeeded(response: BackendResponse): Boolean {
        if (response.code != 24010) return false
        availability.invalidate()
        cancelPending()
        return true
    }
    private fun resetForToken(token: String?) {
        // Bumping requestId orphans every running coroutine. Completing the deferred with false
        // wakes a startBooking suspended on await, so it returns instead of hanging.
        requestId++; availabilityLease = null; launchExpiresAt = 0L
        nameConfirmation?.complete(false); nameConfirmation = null
        pendingConsentRequestId = null
        boundToken = token
        _uiState.value = UiState()
    }
    /**
     * All four must hold. For example, a logout after the id was taken makes readToken() differ
     * from token.
     */
    private fun requestIsCurrent(id: Long, token: String?): Boolean =
        requestId == id && boundToken == token && readToken() == token && availability.valid(availabilityLease)

    fun refreshExistingStatus() {
        // A missing or blank token leaves the state untouched.
        val token = readToken()?.takeIf(String::isNotBlank) ?: return
        if (boundToken != token) resetForToken(token)
        val ruleReady = canStartHzBooking(_uiState.value)
        // Nothing is queried unless canStartHzBooking accepts the state and consent was already
        // granted for this token.
        if (!ruleReady ||
            !HzShareConsentStore.isGranted(getApplication(), token)
        ) return
        val id = ++requestId
        availabilityLease = null
        _uiState.value = _uiState.value.copy(isLoading = true)
        viewModelScope.launch {
            try {
                if (!availability.refresh()) {
                    // Only the request that is still current cancels, so a stale refresh failure
                    // cannot wipe a newer flow.
                    if (requestId == id) cancelPending()
                    return@launch
                }
                // The lease is not captured yet, so id and token are compared directly instead of
                // through requestIsCurrent.
                if (requestId != id || readToken() != token) return@launch
                availabilityLease = availability.state.value.lease
                val statusResponse = source.query(token)
                if (!requestIsCurrent(id, token)) return@launch
                if (pauseIfNeeded(statusResponse)) return@launch
                if (requestIsCurrent(id, token)) {
                    // Opened means success plus a non-blank content.userNumber. A success with a
                    // blank number gives confirmedOpen false and no toast.
                    val confirmed = statusResponse.isSuccess &&
                        !JsonUtils.string(JsonUtils.obj(statusResponse.data, "content"), "userNumber").isNullOrBlank()
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        confirmedOpen = confirmed,
                        toastMessage = if (statusResponse.isSuccess) {
                            null
                        } else {
                            "暂时无法确认华住开通状态，请点击重试"
                        },
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (requestIsCurrent(id, token)) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        toastMessage = "暂时无法确认华住开通状态，请点击重试",
                    )
                }
            }
        }
    }

    /**
     * Guards run in order: canStartHzBooking, login, known membership, then membership, each
     * failing one ending in a toast. membershipIdentityKnown defaults to true.
     */
    fun trigger(isMember: Boolean, membershipIdentityKnown: Boolean = true) {
        val token = readToken()?.takeIf(String::isNotBlank)
        if (boundToken != token) resetForToken(token)
        if (!canStartHzBooking(_uiState.value)) return
        if (token == null) return showToast("请先登录")
        if (!membershipIdentityKnown) return showToast("暂时无法确认会员状态，请稍后再试")
        if (!isMember) return showToast("仅会员可享受协议价酒店")
        val id = ++requestId
        availabilityLease = null
        _uiState.value = _uiState.value.copy(isLoading = true)
        viewModelScope.launch {
            if (!availability.refresh()) {
                // The toast is set after cancelPending, because the reset replaces the state and
                // would erase it.
                if (requestId == id) { cancelPending(); showToast("华住会合作权益暂不可用") }
                return@launch
            }
            if (requestId != id || boundToken != token || readToken() != token) return@launch
            availabilityLease = availability.state.value.lease
            // Loading ends before the consent dialog, so the dialog is not shown over a spinner.
            _uiState.value = _uiState.value.copy(isLoading = false)
            if (!HzShareConsentStore.isGranted(getApplication(), token)) {
                pendingConsentRequestId = id
                _uiState.value = _uiState.value.copy(showShareConsent = true)
            } else {
                startBooking(id, token)
            }
        }
    }

    fun confirmShareConsent() {
        // The token must still be the bound one; otherwise the state is reset for the new account.
        val token = boundToken?.takeIf { it == readToken() }
        if (token == null) { resetForToken(readToken()); return }
        val id = pendingConsentRequestId ?: return
        if (!_uiState.value.showShareConsent || !requestIsCurrent(id, token)) return
        // Cleared before saving, so a second confirm finds no id and returns.
        pendingConsentRequestId = null
        // A failed save closes the dialog with a toast and starts no booking.
        if (!HzShareConsentStore.grant(getApplication(), token)) {
            _uiState.value = _uiState.value.copy(
                showShareConsent = false,
                toastMessage = "同意状态保存失败，请重试",
            )
            return
        }
        _uiState.value = _uiState.value.copy(showShareConsent = false)
        startBooking(id, token)
    }

    fun cancelShareConsent() {
        if (!_uiState.value.showShareConsent) return
        // Bumping requestId invalidates the parked id; cancelling shows no toast.
        requestId++; pendingConsentRequestId = null
        _uiState.value = _uiState.value.copy(showShareConsent = false)
    }

    /**
     * Steps are profile, then opened-status query, then an optional name step with a re-query,
     * then the launch URL. Each network call is followed by a currency check and pause handling.
     */
    private fun startBooking(id: Long, token: String) {
        if (!requestIsCurrent(id, token)) return
        _uiState.value = _uiState.value.copy(isLoading = true, activationFailed = false)
        viewModelScope.launch {
            if (!requestIsCurrent(id, token)) return@launch
            try {
                val profile = source.profile(token)
                if (!requestIsCurrent(id, token)) return@launch
                if (pauseIfNeeded(profile)) return@launch
                // The phone is read with three candidate keys. A failed profile or an empty phone
                // ends with activationFailed.
                val phone = JsonUtils.string(profile.data, "mobile", "phone", "userNumber")
                if (!profile.isSuccess || phone.isNullOrEmpty()) {
                    return@launch finishWithToast("华住会暂时不可用，请稍后重试")
                }

                val query = source.query(token)
                if (!requestIsCurrent(id, token)) return@launch
                if (pauseIfNeeded(query)) return@launch
                val content = JsonUtils.obj(query.data, "content")
                val userNumber = JsonUtils.string(content, "userNumber")
                if (!query.isSuccess) {
                    return@launch finishWithToast("暂时无法确认华住开通状态，请稍后重试")
                }

                // A blank userNumber means the account still needs a real name, so the flow
                // suspends on the popup.
                if (userNumber.isNullOrBlank()) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        showNamePopup = true,
                        namePopupInput = "",
                    )
                    val confirmation = CompletableDeferred<Boolean>()
                    nameConfirmation = confirmation
                    // false arrives from cancelName, a reset, or a failed addUser.
                    if (!confirmation.await() || !requestIsCurrent(id, token)) return@launch
                    _uiState.value = _uiState.value.copy(isLoading = true)
                    // Re-queries to confirm that adding the name opened the account.
                    val recheck = source.query(token)
                    if (!requestIsCurrent(id, token)) return@launch
                    if (pauseIfNeeded(recheck)) return@launch
                    val recheckContent = JsonUtils.obj(recheck.data, "content")
                    if (!recheck.isSuccess ||
                        JsonUtils.string(recheckContent, "userNumber").isNullOrBlank()
                    ) {
                        return@launch finishWithToast("开通结果还未确认，请稍后再试")
                    }
                }
                // Set before the launch call, so it stays true even if the launch fails.
                _uiState.value = _uiState.value.copy(confirmedOpen = true)

                if (!requestIsCurrent(id, token)) return@launch
                val requestedAt = availability.now()
                // Limited to 5,000 ms; a timeout raises TimeoutCancellationException, caught
                // separately from outer cancellation.
                val launch = withTimeout(5_000) { source.launch(token) }
                if (!requestIsCurrent(id, token)) return@launch
                if (huazhuPausedResponse(launch)) {
                    availability.invalidate()
                    cancelPending()
                    return@launch
                }
                val url = huazhuLaunchUrl(launch)
                val elapsed = availability.now() - requestedAt
                // elapsed must lie in [0, 60000). Example: requestedAt 1,000 and now 62,000 give
                // 61,000, which is rejected; a clock that went backwards is rejected too.
                if (url == null || elapsed !in 0 until 60_000) {
                    return@launch finishWithToast("暂时无法连接华住会，请重试")
                }
                // The expiry counts from the request, not the response. For example, requestedAt
                // 1,000 gives 61,000.
                launchExpiresAt = requestedAt + 60_000
                _uiState.value = _uiState.value.copy(isLoading = false, webUrl = url)
            } catch (error: TimeoutCancellationException) {
                if (requestIsCurrent(id, token)) finishWithToast("暂时无法连接华住会，请重试")
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (requestIsCurrent(id, token)) finishWithToast("华住会暂时不可用，请稍后重试")
            }
        }
    }

    fun updateNameInput(value: String) {
        // After an account switch, the input is dropped and the state reset.
        if (boundToken != readToken()) return resetForToken(readToken())
        _uiState.value = _uiState.value.copy(namePopupInput = value)
    }
    fun submitName() {
        val token = boundToken?.takeIf { it == readToken() }
        // With the account unchanged, a hidden popup or a submit already in progress makes this a
        // no-op.
        if (token != null && (!_uiState.value.showNamePopup || _uiState.value.isLoading)) return
        val confirmation = nameConfirmation
        if (token == null || confirmation == null) {
            resetForToken(readToken()); return showToast("账号有变化，请返回后重新打开订房。")
        }
        val name = _uiState.value.namePopupInput.trim()
        if (name.isEmpty()) return showToast("请输入真实姓名")
        // Reuses the current id rather than a new one, so the waiting startBooking stays valid.
        val id = requestId
        if (!requestIsCurrent(id, token)) return cancelPending()
        _uiState.value = _uiState.value.copy(isLoading = true, showNamePopup = false)
        viewModelScope.launch {
            // The identity check stops work if the popup was cancelled or reset after submitting.
            if (!requestIsCurrent(id, token) || nameConfirmation != confirmation) return@launch
            try {
                val addUser = source.addUser(name, token)
                if (!requestIsCurrent(id, token) || nameConfirmation != confirmation) return@launch
                if (pauseIfNeeded(addUser)) return@launch
                _uiState.value = _uiState.value.copy(isLoading = false)
                if (addUser.isSuccess) {
                    showToast("姓名已补充")
                    // Resumes startBooking, which then re-queries the status.
                    confirmation.complete(true)
                } else {
                    showToast(addUser.displayMessage)
                    confirmation.complete(false)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (requestIsCurrent(id, token) && nameConfirmation == confirmation) {
                    _uiState.value = _uiState.value.copy(isLoading = false)
                    showToast("网络不太顺畅，请重试")
                    confirmation.complete(false)
                }
            }
            // Cleared only if no newer confirmation replaced it.
            if (nameConfirmation == confirmation) nameConfirmation = null
        }
    }
    /**
     * requestId is not bumped; the waiting startBooking receives false and returns.
     */
    fun cancelName() {
        _uiState.value = _uiState.value.copy(showNamePopup = false)
        nameConfirmation?.complete(false); nameConfirmation = null
    }
    /**
     * One-shot read. A mismatched account, a lost lease or an expired URL resets the state and
     * returns null. Example: launchExpiresAt 61,000 and now 61,000 lead to a reset.
     */
    fun consumeWebUrl(): String? {
        if (boundToken == null || boundToken != readToken() || !availability.valid(availabilityLease) ||
            availability.now() >= launchExpiresAt) return resetForToken(readToken()).let { null }
        return _uiState.value.webUrl.also {
            _uiState.value = _uiState.value.copy(webUrl = null)
        }
    }
    fun consumeToast() { _uiState.value = _uiState.value.copy(toastMessage = null) }
    /**
     * Sets activationFailed, which startBooking clears when it begins again.
     */
    private fun finishWithToast(message: String) {
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            activationFailed = true,
            toastMessage = message,
        )
    }
    private fun showToast(message: String) {
        _uiState.value = _uiState.value.copy(toastMessage = message)
    }
}
