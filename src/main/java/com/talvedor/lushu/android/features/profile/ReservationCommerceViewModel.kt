/*
 * Holds the state for one bound reservation, loading its detail and cancelling it, and publishes
 * progress, the item, errors and messages through a StateFlow. bind must run first; refresh and
 * cancel do nothing until a kind is set and a token can be read. The loading and cancelling flags
 * act as one busy guard, so only one request runs at a time. A refresh asked for while busy is
 * queued and run after the current load. Results are dropped if the binding or the stored token
 * changed meanwhile.
 */
package com.talvedor.lushu.android.features.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.userVisibleMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ReservationCommerceViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ReservationCommerceRepository(application)
    private val tokens = TokenStore.shared(application)
    private val _state = MutableStateFlow(ReservationCommerceState())
    private var kind: ReservationKind? = null
    private var applyId = ""
    /**
     * Set when refreshAfterPayment arrives while busy; consumed when a load ends, or cleared when
     * a cancel starts its own reload.
     */
    private var refreshQueued = false
    val state: StateFlow<ReservationCommerceState> = _state

    fun bind(kind: ReservationKind, applyId: String) {
        // Binding the same pair again keeps the current state and skips the reload.
        if (this.kind == kind && this.applyId == applyId) return
        this.kind = kind
        this.applyId = applyId
        // A fresh state also clears loading, so the refresh below starts even while an older load
        // runs; that older result then fails the binding check.
        _state.value = ReservationCommerceState()
        refresh()
    }

    fun refreshAfterPayment() {
        if (_state.value.loading || _state.value.cancelling) {
            refreshQueued = true
            return
        }
        refresh()
    }

    fun refresh() {
        val activeKind = kind ?: return
        val token = tokens.readToken() ?: return
        if (_state.value.loading || _state.value.cancelling) return
        _state.value = _state.value.copy(loading = true, error = null)
        // Captured so the completion can be compared with the binding current at that time.
        val activeId = applyId
        viewModelScope.launch {
            val result = runCatching {
                repository.detail(activeKind, activeId, token)
            }
            // Ignore results that belong to a reservation that is no longer bound.
            if (kind != activeKind || applyId != activeId) return@launch
            // Ignore results that belong to a session that is no longer signed in.
            if (tokens.readToken() != token) {
                // Only the flag is cleared; the previously loaded item stays.
                _state.value = _state.value.copy(loading = false)
                return@launch
            }
            result.exceptionOrNull()?.let {
                // Cancellation is rethrown so the coroutine ends instead of showing it as a load
                // error.
                if (it is CancellationException) throw it
            }
            _state.value = result.fold(
                onSuccess = { item -> _state.value.copy(loading = false, item = item) },
                onFailure = { error ->
                    _state.value.copy(loading = false, error = error.userVisibleMessage("本人预约加载失败，请刷新重试"))
                }
            )
            if (refreshQueued) {
                refreshQueued = false
                refresh()
            }
        }
    }

    fun cancel() {
        val activeKind = kind ?: return
        val token = tokens.readToken() ?: return
        if (_state.value.loading || _state.value.cancelling) return
        // Nothing is sent unless a loaded item reports canCancel as true.
        if (_state.value.item?.canCancel != true) return
        _state.value = _state.value.copy(cancelling = true, error = null, message = null)
        viewModelScope.launch {
            val result = runCatching {
                repository.cancel(activeKind, applyId, token)
            }
            // Ignore results that belong to a session that is no longer signed in.
            if (tokens.readToken() != token) {
                _state.value = _state.value.copy(cancelling = false)
                return@launch
            }
            result.exceptionOrNull()?.let {
                if (it is CancellationException) throw it
            }
            _state.value = _state.value.copy(
                cancelling = false,
                message = result.fold(
                    onSuccess = { "预约已取消" },
                    onFailure = { it.userVisibleMessage("预约暂未取消，请刷新查看") }
                )
            )
            // The reload runs after success or failure; clearing the flag stops a queued second
            // reload.
            refreshQueued = false
            refresh()
        }
    }
}
