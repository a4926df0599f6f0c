/*
 * Gates purchases behind explicit consent to the current terms version, tied to the signed-in
 * account. The begin method stores the action and publishes a request state. The UI then calls
 * accept to tick the box and confirm to run the action. The confirmExplicitClick method runs its
 * action at once and keeps a record of the click for lastClick. Both begin and
 * confirmExplicitClick call cancel first, so only one pending request or click record is held at a
 * time.
 */
package com.talvedor.lushu.android.features.terms

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Runs purchase actions only after consent to the current terms version by the current account. */
class PurchaseConsentGate internal constructor(
    private val currentAccount: () -> String?,
    private val currentVersion: () -> String = { ResourceTerms.VERSION },
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private data class Pending(val account: String, val action: () -> Unit)

    private var nextId = 0L
    private var pending: Pending? = null
    private var click: Pair<String, TermsClickEvent>? = null

    val lastClick: TermsClickEvent?
        get() {
            val (clickAccount, event) = click ?: return null
            return event.takeIf { clickAccount == currentAccount() && it.version == currentVersion() }
        }

    fun confirmExplicitClick(
        node: String,
        expectedAccount: String? = null,
        action: () -> Unit,
    ) {
        cancel()
        val account = currentAccount()?.takeIf(String::isNotBlank) ?: return
        if (expectedAccount != null && expectedAccount != account) return
        val version = currentVersion()
        val event = TermsClickEvent(version = version, clickedAtMillis = clock(), node = node)
        // The account or version may change while the event is built, so both are checked again
        // and the record never mixes two of them.
        if (account != currentAccount() || version != currentVersion()) return
        click = account to event
        action()
    }

    private val _state = MutableStateFlow<PurchaseConsentState?>(null)
    val state: StateFlow<PurchaseConsentState?> = _state

    fun begin(digitalContent: Boolean, action: () -> Unit) {
        cancel()
        val account = currentAccount()?.takeIf(String::isNotBlank) ?: return
        pending = Pending(account, action)
        // Each begin gets a higher id, so after a second begin, an accept or confirm that still
        // carries id 1 is ignored.
        _state.value = PurchaseConsentState(
            requestId = ++nextId,
            version = currentVersion(),
            digitalContent = digitalContent,
        )
    }

    fun accept(requestId: Long, accepted: Boolean) {
        val current = current(requestId) ?: return
        _state.value = current.copy(accepted = accepted)
    }

    fun confirm(requestId: Long) {
        val current = current(requestId)?.takeIf { it.accepted } ?: return
        // State is cleared before the action runs, so a new request that the action itself begins
        // is not wiped out.
        pending?.action?.let { action ->
            cancel()
            action()
        }
    }

    fun cancel() {
        pending = null
        _state.value = null
        click = null
    }

    // A stale id returns null without side effects. A matching id whose account or version has
    // since changed also cancels the whole request.
    private fun current(requestId: Long): PurchaseConsentState? {
        val current = _state.value?.takeIf { it.requestId == requestId } ?: return null
        return current.takeIf { pending?.account == currentAccount() && it.version == currentVersion() }
            ?: run { cancel(); null }
    }
}
