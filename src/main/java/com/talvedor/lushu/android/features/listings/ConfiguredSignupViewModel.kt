/*
 * Loads an activity's signup configuration, lets the user edit a draft against it, and submits
 * that draft. Everything the UI sees goes through one state flow. Each submission's request id is
 * saved in shared preferences before the network call, so a result that never arrived can be
 * confirmed later with `checkPending` and the same id. Async results are applied only if the token
 * read when the call began is still the stored one; load and pending-check results also require
 * that no newer load has started. `load` must produce a config before `edit` or `submit` do
 * anything, and `another` clears the saved id only once an order id is known.
 */
package com.talvedor.lushu.android.features.listings

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.PtlsApiService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * The token and services are passed as lambdas, so each call reads the current token and gets a
 * service at that moment rather than at construction.
 */
class ConfiguredSignupViewModel(
    app: Application,
    private val readToken: () -> String?,
    private val service: () -> PtlsApiService,
    private val mutationService: () -> PtlsApiService,
) : AndroidViewModel(app) {
    constructor(app: Application) : this(
        app,
        TokenStore.shared(app)::readToken,
        { ApiClient.service(app) },
        { ApiClient.mutationService(app) },
    )

    // Request ids of submissions awaiting confirmation, keyed by owner and activity.
    private val recovery = app.getSharedPreferences("activity_signup_recovery", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(ConfiguredSignupState())
    val state: StateFlow<ConfiguredSignupState> = _state
    private var activityId = 0L
    private var loaded = false
    private var capturedToken: String? = null
    /**
     * Each `load` increments this counter, and coroutines drop any result whose captured value no
     * longer matches. For example, `load(5)` followed by `load(6)` gives generations 1 and 2, so
     * the late reply for 5 is ignored.
     */
    private var loadGeneration = 0L

    /**
     * If a request finishes after the stored token has changed, it must not touch state or
     * preferences.
     */
    private fun active(token: String): Boolean = readToken() == token

    fun load(id: Long, refresh: Boolean = false) {
        val activeToken = readToken()
        // A repeat call for the same activity and token with a config already loaded is skipped
        // unless `refresh` is set. Any call is skipped while a submit or check is busy.
        if (
            (loaded && activityId == id && capturedToken == activeToken && !refresh && _state.value.config != null) ||
            _state.value.busy
        ) return
        // Earlier state is kept only for the same activity and token; anything else starts fresh,
        // so one owner's draft never leaks to another.
        val previous = if (activityId == id && capturedToken == activeToken) _state.value else ConfiguredSignupState()
        val generation = ++loadGeneration
        activityId = id
        loaded = true
        capturedToken = activeToken
        // Setting config to null blocks `edit` and `submit` until the reply arrives. On refresh
        // the message is kept, so the notice set by `submit` stays visible.
        _state.value = previous.copy(config = null, loading = true, message = if (refresh) previous.message else null)
        viewModelScope.launch {
            try {
                val config = ConfiguredSignupContract.parse(service().activitySignupConfig(id).dataOrThrow())
                if (readToken() == activeToken && generation == loadGeneration) {
                    val draft = _state.value.draft
                    // The first load with an empty draft takes the defaults. Otherwise typed
                    // values survive for keys still in the config, removed keys drop out, and new
                    // keys take their default or "". For example, draft {a:"2", b:"1"} with config
                    // keys a and c (default 3) becomes {a:"2", c:"3"}.
                    val quantities = if (previous.config == null && draft.quantities.isEmpty()) ConfiguredSignupContract.defaults(config)
                    else config.quantities.associate { it.key to (draft.quantities[it.key] ?: it.default?.toString().orEmpty()) }
                    _state.value = _state.value.copy(
                        config = config,
                        draft = draft.copy(quantities = quantities, remark = "", consent = false),
                        loading = false,
                    )
                    // A saved request id means an earlier submit was never confirmed, so
                    // confirmation resumes automatically.
                    if (activeToken != null && recovery.contains(key(activeToken))) checkPending()
                }
            } catch (error: CancellationException) { throw error } catch (_: Exception) {
                if (readToken() == activeToken && generation == loadGeneration) _state.value = _state.value.copy(loading = false, message = "报名信息加载失败，请重试")
            }
        }
    }

    fun edit(block: (ConfiguredSignupDraft) -> ConfiguredSignupDraft) {
        // Clearing the errors on every edit means stale validation messages disappear once the
        // user changes anything.
        if (_state.value.busy || _state.value.loading || _state.value.config == null || _state.value.orderId != null) return
        _state.value = _state.value.copy(draft = block(_state.value.draft), errors = emptyMap())
    }

    fun checkPending() {
        val s = _state.value
        val capturedToken = capturedToken?.takeIf(::active) ?: return
        if (s.busy || s.loading) return
        val existing = recovery.getString(key(capturedToken), null) ?: return
        // The generation is captured so a load started during this request makes its answer stale.
        val generation = loadGeneration
        _state.value = s.copy(busy = true, pending = true, message = "提交结果待确认")
        viewModelScope.launch {
            try {
                val order = service().activitySignupRequest(existing, ExplicitAuthToken(capturedToken)).dataOrThrow()
                if (!active(capturedToken) || generation != loadGeneration) {
                    _state.value = _state.value.copy(busy = false)
                    return@launch
                }
                // A non-null order id means the earlier request was recorded. A null one leaves
                // the outcome open, and the saved id is kept for a retry.
                val orderId = JsonUtils.string(order, "orderId")
                _state.value = _state.value.copy(
                    orderId = orderId,
                    busy = false,
                    message = if (orderId != null) "你已经报过这个活动，可以查看已提交的报名。" else "提交结果待确认，请稍后确认；也可以重填原资料后用原请求重试",
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                _state.value = if (active(capturedToken) && generation == loadGeneration) _state.value.copy(busy = false, message = "提交结果待确认，请重试确认") else _state.value.copy(busy = false)
            }
        }
    }

    fun another() {
        val capturedToken = capturedToken?.takeIf(::active) ?: return
        val s = _state.value
        // The commit is synchronous; if removing the saved id fails, state is left as it is so the
        // id is not lost.
        if (s.orderId == null || s.busy || !recovery.edit().remove(key(capturedToken)).remove("${key(capturedToken)}:time").commit()) return
        _state.value = s.config?.let { ConfiguredSignupState(config = it, draft = ConfiguredSignupDraft(quantities = ConfiguredSignupContract.defaults(it))) } ?: s
    }

    fun submit() {
        val s = _state.value
        // Only an active token carrying this prefix may submit.
        val capturedToken = capturedToken?.takeIf { active(it) && it.startsWith("APP_") } ?: return
        val config = s.config ?: return
        if (s.busy || s.loading || !config.enabled || config.state != "OPEN" || s.orderId != null) return
        val errors = ConfiguredSignupContract.errors(config, s.draft)
        if (errors.isNotEmpty()) return (Unit.also { _state.value = s.copy(errors = errors) })
        // Reusing a saved id makes a retry after an uncertain failure the same request to the
        // server.
        val requestId = recovery.getString(key(capturedToken), null) ?: UUID.randomUUID().toString()
        // The id and its time are persisted before sending; if that write fails, nothing is sent.
        if (!recovery.edit().putString(key(capturedToken), requestId).putLong("${key(capturedToken)}:time", System.currentTimeMillis()).commit()) return (Unit.also { _state.value = s.copy(message = "报名请求暂时无法保存，请重试") })
        // If the token changed during the write, the entry just saved is removed again.
        if (!active(capturedToken)) {
            recovery.edit().remove(key(capturedToken)).remove("${key(capturedToken)}:time").commit()
            return
        }
        val payload = ConfiguredSignupContract.payload(config, s.draft, activityId, requestId)
        _state.value = s.copy(busy = true, pending = true, message = null)
        viewModelScope.launch {
            try {
                val response = mutationService().submitConfiguredActivity(payload, ExplicitAuthToken(capturedToken))
                if (!active(capturedToken)) {
                    _state.value = _state.value.copy(busy = false)
                    return@launch
                }
                // The saved id stays after success; only `another` clears it.
                if (response.isSuccess) _state.value = _state.value.copy(orderId = signupApplyId(response.data), busy = false, message = "报名资料已提交")
                else if (response.code in setOf(23421, 23426)) {
                    // `busy` is cleared in this same update, before `load` runs, because `load`
                    // returns early while busy.
                    _state.value = _state.value.copy(draft = s.draft.copy(remark = "", consent = false), busy = false, message = "报名信息有更新，请确认后重新提交")
                    load(activityId, refresh = true)
                } else _state.value = _state.value.copy(busy = false, message = response.displayMessage)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // The outcome is unknown here, so the saved id stays for `checkPending` to
                // confirm.
                _state.value = if (active(capturedToken)) _state.value.copy(busy = false, message = "提交结果待确认，请先确认原报名") else _state.value.copy(busy = false)
            }
        }
    }

    /**
     * The saved timestamp lives under this key plus ":time".
     */
    private fun key(token: String, id: Long = activityId): String = "${signupOwner(token)}:$id"
    /**
     * Resetting the state flow before the view model is destroyed leaves no owner's data in it.
     */
    override fun onCleared() { _state.value = ConfiguredSignupState(); super.onCleared() }
}
