/*
 * Drives phone-number sign-in with an SMS code, a one-time migration of a legacy session,
 * sign-out, account deletion and session expiry, and publishes all of it through a single
 * StateFlow of UiState. Each asynchronous request (send code, login, legacy restore) captures
 * requestGeneration when it starts and writes state only while that generation is still current.
 * invalidateRequests and each new request bump the generation, so older replies land without
 * effect. Token storage, offline-account binding and the legacy marker go through AuthOperations,
 * and push unbinding goes through an injected lambda. codeSentToPhone ties a successful send to
 * its phone number, and login checks it.
 */
package com.talvedor.lushu.android.features.auth

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.config.AccountScopedStores
import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.core.push.PushCidRegistrar
import com.talvedor.lushu.android.features.profile.ProfileEditMapper
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The internal primary constructor accepts replacement operations and a replacement push-unbind
 * lambda. By default the lambda passes the application and the token it receives to
 * PushCidRegistrar.unbindOnSignOut.
 */
class AuthViewModel internal constructor(
    application: Application,
    private val operations: AuthOperations,
    private val unbindPush: (String?) -> Unit = { token ->
        PushCidRegistrar.unbindOnSignOut(
            application,
            token
        )
    }
) : AndroidViewModel(application) {

    // AndroidViewModel's default factory needs a constructor that takes only an Application, so
    // this one supplies LiveAuthOperations.
    constructor(application: Application) : this(application, LiveAuthOperations(application))

    // acceptedTermsVersion, acceptedTermsAtMillis and termsConsentNode record consent and are
    // reset together. sessionEpoch counts session transitions in this instance, and
    // sessionIdentity is a fresh id for each transition.
    data class UiState(
        val phone: String = "",
        val code: String = "",
        val acceptedTermsVersion: String? = null,
        val acceptedTermsAtMillis: Long? = null,
        val termsConsentNode: String? = null,
        val isSignedIn: Boolean = false,
        val sessionEpoch: Long = 0L,
        val sessionIdentity: Long = 0L,
        val isSendingCode: Boolean = false,
        val isLoggingIn: Boolean = false,
        val resendSecondsRemaining: Int = 0,
        val message: String? = null,
        val messageIsError: Boolean = false,
        /** 验证码发送成功时 +1（冷却期内点击不改变它）。*/
        val codeSentTick: Int = 0
    )

    // The signed-in flag starts from whether a token is already stored. The first state already
    // draws its own sessionIdentity.
    private val _uiState = MutableStateFlow(
        UiState(
            isSignedIn = operations.readToken() != null,
            sessionIdentity = nextSessionIdentity()
        )
    )
    val uiState: StateFlow<UiState> = _uiState

    // Job handles are kept so invalidateRequests can cancel them. The generation check, not the
    // handle, decides whether a finished job may touch state.
    private var resendCooldownJob: Job? = null
    private var sendCodeJob: Job? = null
    private var loginJob: Job? = null
    private var legacyRestoreJob: Job? = null
    // Makes restoreLegacySessionIfNeeded act at most once per view-model instance.
    private var legacyRestoreAttempted = false
    // Set only after a successful send. It is cleared by a successful login, sign-out, deletion
    // and invalidateRequests when clearCodeBinding is true.
    private var codeSentToPhone: String? = null
    // @Volatile makes a bumped generation visible to whichever thread evaluates isCurrent,
    // including the predicate handed to bindOfflineAccount.
    @Volatile
    private var requestGeneration = 0L

    fun restoreLegacySessionIfNeeded() {
        if (legacyRestoreAttempted) return
        legacyRestoreAttempted = true
        // With a current token, a signed-in state or an existing marker, nothing is restored, and
        // the legacy session is only retired on the IO dispatcher.
        if (operations.readToken() != null || _uiState.value.isSignedIn || operations.hasLegacyHandledMarker()) {
            viewModelScope.launch(Dispatchers.IO) {
                retireLegacySessionBestEffort()
            }
            return
        }
        // The current generation is captured without being bumped, so a later sendCode, login or
        // invalidation makes this restore stale.
        val generation = requestGeneration
        legacyRestoreJob = viewModelScope.launch {
            try {
                val legacyToken = withContext(Dispatchers.IO) {
                    operations.readLegacyToken()
                } ?: return@launch
                // This check repeats after every suspension point. A newer request, or a token
                // written meanwhile, abandons the restore.
                if (!isCurrent(generation) || operations.readToken() != null) return@launch
                val profile = operations.profileForLegacyToken(legacyToken)
                if (!isCurrent(generation) || operations.readToken() != null) return@launch
                // An expired legacy token is marked handled, so the check above skips restore from
                // then on.
                if (profile.code in AppConfig.TOKEN_EXPIRED_CODES) {
                    operations.markLegacyHandled()
                    return@launch
                }
                if (profile.isSuccess) {
                    val legacyPhone = ProfileEditMapper.user(profile.data).phone.trim()
                    // The phone must be 11 digits starting with 1, e.g. 13800000000. Anything else
                    // returns without binding or marking.
                    if (!Regex("^1\\d{10}$").matches(legacyPhone)) return@launch
                    // The predicate lets bindOfflineAccount learn whether the restore is still
                    // wanted while it runs.
                    operations.bindOfflineAccount(legacyPhone) {
                        isCurrent(generation) && operations.readToken() == null
                    }
                    if (!isCurrent(generation) || operations.readToken() != null) return@launch
                    val legacyHistory = withContext(Dispatchers.IO) {
                        operations.readLegacySearchHistory()
                    }
                    // This is the last check before the legacy token becomes the live token.
                    // Retiring the legacy session right after it prevents a second restore.
                    if (isCurrent(generation) && operations.readToken() == null) {
                        operations.writeToken(legacyToken)
                        retireLegacySessionBestEffort()
                        // A failure to restore history is only logged. The token has already been
                        // written, so sign-in still completes.
                        if (legacyHistory.isNotEmpty()) {
                            try {
                                operations.writeRestoredSearchHistory(legacyHistory)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                Log.w("LegacyUniMigration", "Legacy history unavailable: ${error.javaClass.simpleName}")
                            }
                        }
                        // The session epoch advances and a new identity is drawn, just as after a
                        // normal login.
                        _uiState.value = _uiState.value.copy(
                            isSignedIn = true,
                            sessionEpoch = _uiState.value.sessionEpoch + 1,
                            sessionIdentity = nextSessionIdentity(),
                            message = null,
                            messageIsError = false
                        )
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // 迁移失败不阻断手机号登录。
            } finally {
                // The handle is cleared on every exit path, including cancellation.
                legacyRestoreJob = null
            }
        }
    }

    fun updatePhone(value: String) {
        // Strips non-digits and truncates, e.g. "138-0000-0000x" becomes "13800000000".
        val phone = normalizeDigits(value, PHONE_MAX_LENGTH)
        val changed = phone != _uiState.value.phone
        // Changing the phone during a send or login makes that reply stale. The code binding and
        // the cooldown are kept, so login later reports the phone change.
        if (changed && (_uiState.value.isSendingCode || _uiState.value.isLoggingIn)) {
            invalidateRequests(clearCodeBinding = false, cancelCooldown = false)
        }
        // Any real change drops consent, so the user must accept the terms again for the new
        // number. The message is cleared even when nothing changed.
        _uiState.value = _uiState.value.copy(
            phone = phone,
            acceptedTermsVersion = if (changed) null else _uiState.value.acceptedTermsVersion,
            acceptedTermsAtMillis = if (changed) null else _uiState.value.acceptedTermsAtMillis,
            termsConsentNode = if (changed) null else _uiState.value.termsConsentNode,
            isSendingCode = if (changed) false else _uiState.value.isSendingCode,
            isLoggingIn = if (changed) false else _uiState.value.isLoggingIn,
            message = null,
            messageIsError = false
        )
    }

    fun updateCode(value: String) {
        val code = normalizeDigits(value, CODE_MAX_LENGTH)
        val changed = code != _uiState.value.code
        // Only an in-flight login is invalidated. A pending code send continues, because the code
        // does not affect it.
        if (changed && _uiState.value.isLoggingIn) {
            invalidateRequests(clearCodeBinding = false, cancelCooldown = false)
        }
        _uiState.value = _uiState.value.copy(
            code = code,
            isLoggingIn = if (changed) false else _uiState.value.isLoggingIn,
            message = null,
            messageIsError = false
        )
    }

    fun sendCode() {
        val phone = _uiState.value.phone
        if (!Regex("^1\\d{10}$").matches(phone)) {
            _uiState.value = _uiState.value.copy(
                message = "请输入正确的 11 位手机号",
                messageIsError = true
            )
            return
        }
        // A send is ignored during the cooldown or while a send or login is in flight.
        if (_uiState.value.resendSecondsRemaining > 0 ||
            _uiState.value.isSendingCode ||
            _uiState.value.isLoggingIn
        ) return

        // Bumping the generation makes any older send stale. Cancelling the legacy restore stops
        // it from signing in underneath the user.
        val generation = ++requestGeneration
        legacyRestoreJob?.cancel()
        _uiState.value = _uiState.value.copy(isSendingCode = true, message = null, messageIsError = false)
        sendCodeJob = viewModelScope.launch {
            try {
                val response = operations.sendCode(phone)
                if (!isCurrent(generation)) return@launch
                if (response.isSuccess) {
                    // The phone captured at launch is bound, not whatever the field holds now.
                    codeSentToPhone = phone
                }
                _uiState.value = _uiState.value.copy(
                    isSendingCode = false,
                    message = if (response.isSuccess) "验证码已发送" else response.displayMessage,
                    messageIsError = !response.isSuccess,
                    codeSentTick = _uiState.value.codeSentTick + if (response.isSuccess) 1 else 0
                )
                // The 60-second cooldown starts only after a successful send. Failures allow an
                // immediate retry.
                if (response.isSuccess) {
                    startResendCooldown()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (isCurrent(generation)) {
                    _uiState.value = _uiState.value.copy(
                        isSendingCode = false,
                        message = error.userVisibleMessage("验证码发送失败，请稍后重试"),
                        messageIsError = true
                    )
                }
            } finally {
                // Only the current generation clears the handle and the flag. A stale job leaves a
                // newer request's handle and flag alone.
                if (isCurrent(generation)) {
                    sendCodeJob = null
                    if (_uiState.value.isSendingCode) {
                        _uiState.value = _uiState.value.copy(isSendingCode = false)
                    }
                }
            }
        }
    }

    fun acceptTerms(accepted: Boolean) {
        // Consent cannot change while a login is in flight.
        if (_uiState.value.isLoggingIn) return
        _uiState.value = _uiState.value.copy(
            acceptedTermsVersion = if (accepted) "V2026.11" else null,
            acceptedTermsAtMillis = if (accepted) System.currentTimeMillis() else null,
            termsConsentNode = if (accepted) "LOGIN_AGREEMENTS_CHECKBOX" else null
        )
    }

    fun login() {
        val currentState = _uiState.value
        // Validation order is consent, phone format, code format, code-to-phone binding, and then
        // the in-flight check. The first failure sets its message and stops.
        if (currentState.acceptedTermsVersion != "V2026.11") {
            _uiState.value = currentState.copy(
                message = "请先阅读并同意《用户服务协议》《隐私政策》",
                messageIsError = true
            )
            return
        }
        val phone = currentState.phone
        val code = currentState.code
        if (!Regex("^1\\d{10}$").matches(phone)) {
            _uiState.value = currentState.copy(
                message = "请输入正确的 11 位手机号",
                messageIsError = true
            )
            return
        }
        if (!Regex("^\\d{6}$").matches(code)) {
            _uiState.value = currentState.copy(message = "请输入 6 位验证码", messageIsError = true)
            return
        }
        // Only Match continues. The other two results stop with their own messages.
        when (AuthCodePhonePolicy.evaluate(codeSentToPhone, phone)) {
            AuthCodePhoneMatch.CodeNotRequested -> {
                _uiState.value = currentState.copy(message = "请先获取验证码", messageIsError = true)
                return
            }
            AuthCodePhoneMatch.PhoneChanged -> {
                _uiState.value = currentState.copy(
                    message = "手机号已变更，请重新获取验证码",
                    messageIsError = true
                )
                return
            }
            AuthCodePhoneMatch.Match -> Unit
        }
        // The in-flight check comes after validation, so validation messages still appear during a
        // pending request.
        if (currentState.isLoggingIn || currentState.isSendingCode) return

        val generation = ++requestGeneration
        legacyRestoreJob?.cancel()
        _uiState.value = currentState.copy(isLoggingIn = true, message = null, messageIsError = false)
        loginJob = viewModelScope.launch {
            try {
                val response = operations.login(phone, code)
                if (!isCurrent(generation)) return@launch
                // The token is read from response.data under "token" or "accessToken". A missing
                // or empty token counts as failure even when isSuccess is true.
                val token = JsonUtils.string(response.data, "token", "accessToken")
                if (!response.isSuccess || token.isNullOrEmpty()) {
                    _uiState.value = _uiState.value.copy(
                        isLoggingIn = false,
                        message = response.displayMessage,
                        messageIsError = true
                    )
                    return@launch
                }
                // The offline account is bound before the token is written. If this request is
                // superseded while binding, the token is never stored.
                operations.bindOfflineAccount(phone) { isCurrent(generation) }
                if (!isCurrent(generation)) return@launch
                operations.writeToken(token)
                retireLegacySessionBestEffort()
                // Clearing the binding means the next login needs a fresh code send.
                codeSentToPhone = null
                // A successful login clears the code and the consent fields, so the next sign-in
                // starts clean.
                _uiState.value = _uiState.value.copy(
                    code = "",
                    acceptedTermsVersion = null,
                    acceptedTermsAtMillis = null,
                    termsConsentNode = null,
                    isSignedIn = true,
                    sessionEpoch = _uiState.value.sessionEpoch + 1,
                    sessionIdentity = nextSessionIdentity(),
                    isLoggingIn = false,
                    message = "登录成功",
                    messageIsError = false
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (isCurrent(generation)) {
                    _uiState.value = _uiState.value.copy(
                        isLoggingIn = false,
                        message = error.userVisibleMessage("登录失败，请稍后重试"),
                        messageIsError = true
                    )
                }
            } finally {
                if (isCurrent(generation)) {
                    loginJob = null
                    if (_uiState.value.isLoggingIn) {
                        _uiState.value = _uiState.value.copy(isLoggingIn = false)
                    }
                }
            }
        }
    }

    fun signOut() {
        // Invalidation comes first, so no in-flight request can sign back in after this.
        invalidateRequests()
        // If the legacy marker cannot be set or confirmed, sign-out stops with the token intact.
        // Otherwise a later restoreLegacySessionIfNeeded could bring the legacy token back.
        if (!retireLegacyBeforeSessionEnd()) {
            _uiState.value = _uiState.value.copy(message = "退出失败，请重试", messageIsError = true)
            return
        }
        // The push unbind receives the token before clearToken removes it.
        unbindPush(operations.readToken())
        operations.clearToken()
        // Account stores are cleared now, while the offline bytes are deleted by the scheduled
        // deletion that follows. The phone number survives sign-out.
        AccountScopedStores.clearAll(
            context = getApplication(),
            deferOfflineBytes = true
        )
        AccountScopedStores.scheduleOfflineBytesDeletion(getApplication())
        codeSentToPhone = null
        _uiState.value = _uiState.value.copy(
            code = "",
            acceptedTermsVersion = null,
            acceptedTermsAtMillis = null,
            termsConsentNode = null,
            isSignedIn = false,
            sessionEpoch = _uiState.value.sessionEpoch + 1,
            sessionIdentity = nextSessionIdentity(),
            isSendingCode = false,
            isLoggingIn = false,
            resendSecondsRemaining = 0,
            message = "已退出登录",
            messageIsError = false
        )
    }

    /** 服务端已完成注销后，清理本地会话与账号数据。 */
    fun onAccountDeleted() {
        // Follows the same steps as signOut, but also clears the phone number and reports
        // deletion.
        invalidateRequests()
        if (!retireLegacyBeforeSessionEnd()) {
            _uiState.value = _uiState.value.copy(
                message = "退出失败，请重试",
                messageIsError = true
            )
            return
        }
        unbindPush(operations.readToken())
        operations.clearToken()
        AccountScopedStores.clearAll(
            context = getApplication(),
            deferOfflineBytes = true
        )
        AccountScopedStores.scheduleOfflineBytesDeletion(getApplication())
        codeSentToPhone = null
        _uiState.value = _uiState.value.copy(
            phone = "",
            code = "",
            acceptedTermsVersion = null,
            acceptedTermsAtMillis = null,
            termsConsentNode = null,
            isSignedIn = false,
            sessionEpoch = _uiState.value.sessionEpoch + 1,
            sessionIdentity = nextSessionIdentity(),
            isSendingCode = false,
            isLoggingIn = false,
            resendSecondsRemaining = 0,
            message = "账号已注销",
            messageIsError = false
        )
    }

    /** 返回值表示是否执行了过期退出。*/
    fun onSessionExpired(): Boolean {
        // Acts only when the UI believes it is signed in but the stored token is gone. Returns
        // false otherwise, e.g. while a token is still stored.
        if (!_uiState.value.isSignedIn || operations.readToken() != null) {
            return false
        }
        invalidateRequests()
        // Unlike signOut, a failure to mark the legacy session does not stop the cleanup. Push is
        // not unbound here, and the offline bytes are cleared without deferral.
        retireLegacySessionBestEffort()
        AccountScopedStores.clearAll(context = getApplication())
        _uiState.value = _uiState.value.copy(
            code = "",
            acceptedTermsVersion = null,
            acceptedTermsAtMillis = null,
            termsConsentNode = null,
            isSignedIn = false,
            sessionEpoch = _uiState.value.sessionEpoch + 1,
            sessionIdentity = nextSessionIdentity(),
            isSendingCode = false,
            isLoggingIn = false,
            resendSecondsRemaining = 0,
            message = null,
            messageIsError = false
        )
        return true
    }

    // Failures are only logged, and the caller carries on regardless.
    private fun retireLegacySessionBestEffort() {
        try {
            operations.markLegacyHandled()
        } catch (error: Exception) {
            Log.w("LegacyUniMigration", "Legacy cleanup unavailable: ${error.javaClass.simpleName}")
        }
    }

    /** 旧登录态标记成功（或标记已存在）时才允许结束当前会话。*/
    private fun retireLegacyBeforeSessionEnd(): Boolean {
        // Returns true when marking succeeds. On failure it returns whether the marker already
        // exists, so an earlier success still lets the session end.
        return try {
            operations.markLegacyHandled()
            true
        } catch (error: Exception) {
            Log.w("LegacyUniMigration", "Legacy cleanup unavailable: ${error.javaClass.simpleName}")
            operations.hasLegacyHandledMarker()
        }
    }

    // The defaults clear everything. updatePhone and updateCode keep the code binding and the
    // cooldown, so only the in-flight replies are discarded.
    private fun invalidateRequests(
        clearCodeBinding: Boolean = true,
        cancelCooldown: Boolean = true
    ) {
        // Any job that captured the previous value now fails isCurrent.
        requestGeneration += 1
        sendCodeJob?.cancel()
        loginJob?.cancel()
        legacyRestoreJob?.cancel()
        sendCodeJob = null
        loginJob = null
        legacyRestoreJob = null
        if (cancelCooldown) {
            resendCooldownJob?.cancel()
            resendCooldownJob = null
        }
        if (clearCodeBinding) codeSentToPhone = null
    }

    private fun isCurrent(generation: Long): Boolean = generation == requestGeneration

    // Cancels any running countdown, shows 60 at once, then counts 59 down to 0 once per second.
    // The value reaches 0 after 60 seconds, which unblocks sendCode.
    private fun startResendCooldown() {
        resendCooldownJob?.cancel()
        _uiState.value = _uiState.value.copy(resendSecondsRemaining = 60)
        resendCooldownJob = viewModelScope.launch {
            for (second in 59 downTo 0) {
                delay(1_000)
                _uiState.value = _uiState.value.copy(resendSecondsRemaining = second)
            }
        }
    }

    companion object {
        /**
         * These lengths bound normalizeDigits for the phone and code fields and match the 11- and
         * 6-digit patterns in sendCode and login.
         */
        const val PHONE_MAX_LENGTH = 11
        const val CODE_MAX_LENGTH = 6

        fun normalizeDigits(value: String, maxLength: Int): String {
            // Keeps only characters Char.isDigit accepts, in order, and then keeps at most
            // maxLength of them.
            return value.filter(Char::isDigit).take(maxLength)
        }

        /**
         * ushr 17 followed by shl 16 yields a non-negative start below 2^63 with its low 16 bits
         * zero. Starting from a random seed varies the sequence between processes.
         */
        private val sessionIdentitySequence = AtomicLong(
            SecureRandom().nextLong() ushr 17 shl 16
        )

        private fun nextSessionIdentity(): Long {
            // One atomic sequence serves the whole process, so identities are unique across
            // view-model instances.
            return sessionIdentitySequence.incrementAndGet()
        }
    }
}
