/*
 * Loads the signed-in user's profile summary and published route count into a StateFlow, and drops
 * results from requests that are no longer current. `load` resets the state on sign-out or when
 * the session epoch changes. It then bumps a version counter, which cancels both jobs, and starts
 * a count fetch plus a user fetch. Each result is written only if the version and epoch still
 * match, and for the user fetch the token too. `profileSummaryVisibleState` turns a state from
 * another epoch into a loading placeholder.
 */
package com.talvedor.lushu.android.features.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.userVisibleMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ProfileSummaryViewModel(
    application: Application,
    private val source: ProfileSummarySource,
    private val readToken: () -> String?,
) : AndroidViewModel(application) {
    /**
     * Default wiring that uses the network-backed source and reads the token from the shared token
     * store.
     */
    constructor(application: Application) : this(
        application,
        ApiProfileSummarySource(application),
        { TokenStore.shared(application).readToken() },
    )

    private val _state = MutableStateFlow(ProfileSummaryState())
    val state: StateFlow<ProfileSummaryState> = _state
    private var userJob: Job? = null
    private var countJob: Job? = null
    /**
     * Every call to invalidateRequests increments this, so a coroutine still holding an older
     * number discards its result.
     */
    private var requestVersion = 0L
    /**
     * Null while signed out; otherwise the epoch that the current state belongs to.
     */
    private var activeEpoch: Long? = null

    fun load(isSignedIn: Boolean, sessionEpoch: Long = 0L, force: Boolean = false) {
        if (!isSignedIn) {
            invalidateRequests()
            activeEpoch = null
            _state.value = ProfileSummaryState()
            return
        }
        // 会话代数变化时作废旧请求并重置状态，防止旧用户资料或路线数渲染到新会话。
        if (activeEpoch != sessionEpoch) {
            invalidateRequests()
            activeEpoch = sessionEpoch
            _state.value = ProfileSummaryState(sessionEpoch = sessionEpoch)
        }
        // 非强制刷新时，正在加载或已有资料则直接跳过。
        if ((_state.value.loading && !force) || (!force && _state.value.summary != null)) return
        val version = invalidateRequests()
        // A null or blank token produces an error state with the count cleared; pending jobs were
        // already cancelled by the version bump above.
        val token = readToken().orEmpty().ifBlank {
            _state.value = ProfileSummaryState(
                error = "登录已过期，请重新登录",
                sessionEpoch = sessionEpoch,
            )
            return
        }
        _state.value = _state.value.copy(loading = true, error = null, sessionEpoch = sessionEpoch)
        // The count request starts before the user job and is checked against the same version.
        loadPublishedRouteCount(version, sessionEpoch)
        userJob = viewModelScope.launch {
            if (!isCurrent(version, sessionEpoch, token)) return@launch
            try {
                val user = source.user(token)
                if (isCurrent(version, sessionEpoch, token)) {
                    // A fresh state clears loading and error, but copies the count from the
                    // current value because the count job may have written it first.
                    _state.value = ProfileSummaryState(
                        summary = user,
                        publishedRouteCount = _state.value.publishedRouteCount,
                        sessionEpoch = sessionEpoch,
                    )
                }
            } catch (caught: CancellationException) {
                // Rethrown so that cancellation from invalidateRequests never shows up as an error
                // message.
                throw caught
            } catch (caught: Exception) {
                if (isCurrent(version, sessionEpoch, token)) {
                    _state.value = ProfileSummaryState(
                        error = caught.userVisibleMessage("个人信息加载失败"),
                        publishedRouteCount = _state.value.publishedRouteCount,
                        sessionEpoch = sessionEpoch,
                    )
                }
            }
        }
    }

    private fun loadPublishedRouteCount(version: Long, sessionEpoch: Long) {
        // 已有数字时直接复用。
        if (_state.value.publishedRouteCount != null) return
        countJob = viewModelScope.launch {
            try {
                val count = source.publishedRouteCount()
                // A null count leaves the field unchanged.
                if (isCurrent(version, sessionEpoch) && count != null) {
                    _state.value = _state.value.copy(publishedRouteCount = count)
                }
            } catch (caught: CancellationException) {
                throw caught
            } catch (_: Exception) {
                if (isCurrent(version, sessionEpoch)) {
                    _state.value = _state.value.copy(publishedRouteCount = null)
                }
            }
        }
    }

    private fun invalidateRequests(): Long {
        requestVersion += 1
        userJob?.cancel()
        countJob?.cancel()
        userJob = null
        countJob = null
        return requestVersion
    }

    /**
     * No token comparison here because publishedRouteCount is called without a token.
     */
    private fun isCurrent(version: Long, sessionEpoch: Long): Boolean =
        requestVersion == version && activeEpoch != null && activeEpoch == sessionEpoch

    /**
     * Also re-reads the stored token, so a token replaced mid-request causes the user result to be
     * dropped.
     */
    private fun isCurrent(version: Long, sessionEpoch: Long, token: String): Boolean =
        isCurrent(version, sessionEpoch) && readToken() == token
}

fun profileSummaryVisibleState(
    signedIn: Boolean,
    sessionEpoch: Long,
    state: ProfileSummaryState,
): ProfileSummaryState = when {
    !signedIn -> ProfileSummaryState()
    // For example, with a state from epoch 3 and a caller on epoch 4, this returns a loading state
    // for epoch 4, so the previous session's data is never rendered before load catches up.
    state.sessionEpoch != sessionEpoch -> ProfileSummaryState(
        loading = true,
        sessionEpoch = sessionEpoch,
    )
    else -> state
}
