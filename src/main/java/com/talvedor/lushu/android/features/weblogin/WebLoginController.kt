/*
 * Drives a scan-then-confirm login flow. A scanned payload is turned into a challenge id, that id
 * is read from the server, and the result is shown for confirmation. The user's approve or reject
 * is then sent back, and every reply is merged into one StateFlow of UI state. Each request goes
 * through perform, which bumps a generation counter so only the latest coroutine may apply its
 * result or error. owned() is checked before and after requests and wipes all session fields once
 * current() turns false, while tick() recomputes the countdown from a local deadline.
 */
package com.talvedor.lushu.android.features.weblogin

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

const val WEB_LOGIN_ORIGIN = "https://www.weblogin.example"

class WebLoginController internal constructor(
    private val api: WebLoginApi,
    private val scope: CoroutineScope,
    private val current: () -> Boolean,
    private val elapsed: () -> Long,
) {
    private val mutable = MutableStateFlow(WebLoginUi())
    val state: StateFlow<WebLoginUi> = mutable
    private var job: Job? = null
    private var generation = 0L
    private var id: String? = null
    private var expiry: Instant? = null
    private var deadline: Long? = null

    fun scan(payload: String) {
        // Payloads are ignored outside the SCAN phase, so a second scan cannot replace a challenge
        // already in progress.
        if (mutable.value.phase != WebLoginPhase.SCAN) return
        val next = WebLoginContract.challenge(payload)
        if (next == null) {
            mutable.value = WebLoginUi(
                phase = WebLoginPhase.ERROR,
                message = "这不是示例旅记网页版登录码，请在电脑刷新后重新扫码",
            )
            return
        }
        id = next
        read()
    }

    fun read() {
        val currentId = id ?: return
        // Skips while a request is running; owned() may also reset the state to ACCOUNT_CHANGED as
        // a side effect.
        if (mutable.value.busy || !owned()) return
        perform(WebLoginPhase.LOADING) { value ->
            val start = elapsed()
            apply(WebLoginContract.read(api.scan(currentId), currentId, true), start, true, value)
        }
    }

    fun decide(approve: Boolean) {
        tick()
        val state = mutable.value
        // The decision can be set only once, while confirming and before the countdown reaches
        // zero; tick() runs first so seconds is current.
        if (state.phase != WebLoginPhase.CONFIRM || state.decision != null || state.seconds <= 0) return
        mutable.value = state.copy(decision = approve)
        sendDecision()
    }

    fun retryDecision() {
        tick()
        val state = mutable.value
        // Resends the stored decision after an uncertain outcome, without letting the user change
        // it.
        if (state.phase == WebLoginPhase.UNKNOWN && state.decision != null && state.seconds > 0) sendDecision()
    }

    private fun sendDecision() {
        val currentId = id ?: return
        // The state is captured before perform changes the phase, so the code sent is the one that
        // was shown.
        val state = mutable.value
        val approve = state.decision ?: return
        if (!owned() || state.busy) return
        perform(WebLoginPhase.SUBMITTING) { value ->
            val start = elapsed()
            apply(
                WebLoginContract.read(
                    api.decide(currentId, state.code, approve),
                    currentId,
                    false,
                ),
                start,
                false,
                value,
            )
        }
    }

    private fun perform(
        phase: WebLoginPhase,
        action: suspend (Long) -> Unit,
    ) {
        // Each launch gets a new generation; a failure or reply tagged with an older value is
        // discarded.
        val value = generation + 1
        generation = value
        mutable.value = mutable.value.copy(phase = phase, message = null)
        job = scope.launch {
            try {
                action(value)
            } catch (cause: CancellationException) {
                // Rethrown so a cancelled job never writes an error phase.
                throw cause
            } catch (cause: Exception) {
                if (value != generation || !owned()) return@launch
                // Any other exception becomes Unavailable, which lands in UNKNOWN so the decision
                // can be retried.
                val fault = cause as? WebLoginFault ?: WebLoginFault.Unavailable
                mutable.value = mutable.value.copy(
                    phase = when (fault) {
                        WebLoginFault.Expired -> WebLoginPhase.EXPIRED
                        WebLoginFault.Account -> WebLoginPhase.ACCOUNT_CHANGED
                        WebLoginFault.Conflict, WebLoginFault.InvalidResponse -> WebLoginPhase.ERROR
                        else -> WebLoginPhase.UNKNOWN
                    },
                    message = fault.userMessage,
                )
            }
        }
    }

    private fun apply(
        reply: WebLoginReply,
        start: Long,
        scanned: Boolean,
        value: Long,
    ) {
        if (value != generation || !owned()) return
        // A reply whose expiry differs from one already seen, or whose code differs from a
        // non-empty shown code, is treated as a different request.
        if (expiry?.let { it != reply.expiry } == true || mutable.value.code.isNullOrEmpty().not() && mutable.value.code != reply.code) {
            throw WebLoginFault.InvalidResponse
        }
        expiry = reply.expiry
        // The server's remaining time is reduced by the time the request took.
        val candidate = elapsed() + (reply.remainingMs - (elapsed() - start).coerceAtLeast(0)).coerceAtLeast(0)
        // The deadline only moves earlier, so a later reply can never extend the countdown.
        deadline = deadline?.coerceAtMost(candidate) ?: candidate
        val local = mutable.value.decision
        // A server state that contradicts the local decision, such as APPROVED after a local
        // reject, raises Conflict; SCANNED after a decision means its outcome is still unknown.
        val phase = when (reply.state) {
            "SCANNED" -> if (local == null) WebLoginPhase.CONFIRM else WebLoginPhase.UNKNOWN
            "APPROVED" -> if (local == false) throw WebLoginFault.Conflict else WebLoginPhase.APPROVED
            "REJECTED" -> if (local == true) throw WebLoginFault.Conflict else WebLoginPhase.REJECTED
            "EXCHANGED" -> if (local == false) throw WebLoginFault.Conflict else WebLoginPhase.EXCHANGED
            "EXPIRED" -> WebLoginPhase.EXPIRED
            "CANCELLED" -> WebLoginPhase.CANCELLED
            else -> throw WebLoginFault.Conflict
        }
        mutable.value = mutable.value.copy(
            phase = phase,
            code = reply.code,
            browser = if (scanned) reply.browser else mutable.value.browser,
            seconds = remaining(),
            message = null,
        )
        tick()
    }

    private fun remaining(): Long =
        deadline?.let { (((it - elapsed()).coerceAtLeast(0) + 999) / 1_000) } ?: 0

    fun tick() {
        if (!owned()) return
        val state = mutable.value
        val value = remaining()
        // Only the waiting phases expire locally; other phases keep their phase with seconds at 0.
        val timedOut = deadline != null && value == 0L && state.phase in setOf(
            WebLoginPhase.CONFIRM,
            WebLoginPhase.UNKNOWN,
        )
        mutable.value = state.copy(seconds = value, phase = if (timedOut) WebLoginPhase.EXPIRED else state.phase)
    }

    /**
     * When current() returns false, pending work is cancelled, the generation is bumped and the
     * state stays ACCOUNT_CHANGED until reset().
     */
    internal fun owned(): Boolean {
        if (current()) return true
        generation++
        job?.cancel()
        id = null
        expiry = null
        deadline = null
        mutable.value = WebLoginUi(
            phase = WebLoginPhase.ACCOUNT_CHANGED,
            message = WebLoginFault.Account.userMessage,
        )
        return false
    }

    fun reset() {
        // Bumping the generation makes any in-flight reply be ignored even if it finishes before
        // cancellation.
        generation++
        job?.cancel()
        id = null
        expiry = null
        deadline = null
        mutable.value = WebLoginUi()
    }
}
