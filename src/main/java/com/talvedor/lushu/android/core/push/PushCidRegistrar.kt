/*
 * Registers the device's push cid with the server and unregisters old ones, triggered when a cid
 * arrives, on sign-in and on sign-out. Each path first reads the stored cid, the push opt-in flag
 * and the saved token, then launches work on a background scope. Register and unregister calls
 * pass through one mutex, so they run one at a time. Registration retries until it succeeds, runs
 * out of attempts, or registrationIsCurrent reports that the cid, opt-in or token changed.
 */
package com.talvedor.lushu.android.core.push

import android.content.Context
import android.util.Log
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PushCidRegistrar {
    /**
     * SupervisorJob keeps one failed request from cancelling the other launched jobs, and
     * Dispatchers.IO runs the network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val mutationMutex = Mutex()

    private val _currentCid = MutableStateFlow<String?>(null)
    val currentCid: StateFlow<String?> = _currentCid

    // 拿到 cid 后调用：cid 变化时解绑旧 cid，并注册新 cid。
    fun onCidAvailable(context: Context, cid: String) {
        val previousCid = _currentCid.value
        // The cid is recorded before the opt-in and token checks, so bindOnSignIn can register it
        // later even if push was off or no one was signed in.
        _currentCid.value = cid
        val appContext = context.applicationContext

        if (!PushOptInStore.isEnabled(appContext)) return
        val token = TokenStore.shared(appContext).readToken() ?: return

        // Only a changed cid unbinds the old one, while a repeated cid just registers again.
        previousCid?.takeIf { it != cid }?.let { oldCid ->
            scheduleUnregister(appContext, oldCid, token)
        }
        registerWithRetry(appContext, cid, token)
    }

    fun bindOnSignIn(context: Context) {
        if (!PushOptInStore.isEnabled(context)) return
        val cid = _currentCid.value ?: return
        val appContext = context.applicationContext
        val token = TokenStore.shared(appContext).readToken() ?: return
        registerWithRetry(appContext, cid, token)
    }

    fun unbindOnSignOut(context: Context, token: String?) {
        val cid = _currentCid.value ?: return
        // A null or empty token leaves nothing to authenticate the unbind with, so the unbind is
        // skipped.
        if (token.isNullOrEmpty()) return
        scheduleUnregister(context.applicationContext, cid, token)
    }

    private fun scheduleUnregister(context: Context, cid: String, token: String) {
        val appContext = context.applicationContext
        scope.launch {
            mutationMutex.withLock {
                // Failures are swallowed here, so unregistering is tried once with no retry.
                runCatching {
                    ApiClient.mutationService(appContext).unregisterPushDevice(
                        buildJsonObject {
                            put("cid", cid)
                            put("platform", "android")
                            put("clientType", "native")
                        },
                        ExplicitAuthToken(token, true),
                    )
                }
            }
        }
    }

    // 失败时按递增间隔重试，最多 MAX_REGISTER_ATTEMPTS 次，成功即停；cid、开关或登录态已变化时放弃。
    private fun registerWithRetry(context: Context, cid: String, token: String) {
        scope.launch {
            for (attempt in 0 until MAX_REGISTER_ATTEMPTS) {
                if (!registrationIsCurrent(context, cid, token)) return@launch
                val success = mutationMutex.withLock {
                    // The check runs again inside the lock because the cid, opt-in or token may
                    // have changed while this job waited for it.
                    if (!registrationIsCurrent(context, cid, token)) return@launch
                    runCatching {
                        val response = ApiClient.mutationService(context).registerPushDevice(
                            buildJsonObject {
                                put("cid", cid)
                                put("platform", "android")
                                put("clientType", "native")
                                put("appVersion", "2.0.5")
                            },
                            ExplicitAuthToken(token),
                        )
                        // A non-success response counts as a failure, the same as an exception,
                        // and leads to another attempt.
                        response.isSuccess
                    }.getOrDefault(false)
                }
                if (success) return@launch
                if (attempt < MAX_REGISTER_ATTEMPTS - 1) {
                    // The wait grows linearly: 2000 ms after the first failure, 4000 ms after the
                    // second, and no wait after the last attempt.
                    delay(RETRY_DELAY_MILLIS * (attempt + 1))
                }
            }
        }
    }

    internal fun registrationIsCurrent(context: Context, cid: String, token: String): Boolean =
        _currentCid.value == cid &&
            PushOptInStore.isEnabled(context) &&
            runCatching {
                // A failure while reading the token counts as not current, so registration stops,
                // and only the error's class name is logged.
                TokenStore.shared(context).readToken() == token
            }.onFailure { error ->
                Log.w("PushRegistration", "Session check failed: ${error.javaClass.simpleName}")
            }.getOrDefault(false)

    private const val MAX_REGISTER_ATTEMPTS = 3
    private const val RETRY_DELAY_MILLIS = 2_000L
}
