package com.talvedor.lushu.android.features.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.userVisibleMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Irreversibly deletes the signed-in account through
 * `deleteUserAccount` on the mutation service, exposing progress,
 * failure and completion as [AccountDeletionState].
 */
class AccountDeletionViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(AccountDeletionState())
    val state: StateFlow<AccountDeletionState> = _state

    fun setAcknowledged(value: Boolean) {
        // Toggles are ignored while deleting, so `start` in deleteAccount stays the current state
        // until the request finishes.
        if (_state.value.isDeleting) return
        _state.value = _state.value.copy(acknowledged = value, error = null)
    }

    /**
     * Delete the account. No-op while a request is in flight, after the
     * account was deleted, or while the deletion is not acknowledged.
     */
    fun deleteAccount() {
        val start = _state.value
        if (!start.acknowledged || start.isDeleting || start.deleted) return
        // isDeleting is set before launching, so a repeated call returns at the guard above.
        _state.value = start.copy(isDeleting = true, error = null)
        viewModelScope.launch {
            val result =
                runCatching {
                    val response =
                        ApiClient.mutationService(getApplication()).deleteUserAccount()
                    // A non-success response throws here with its displayMessage and lands in
                    // onFailure, like network errors.
                    check(response.isSuccess) { response.displayMessage }
                }
            // Built from `start`, which is safe because nothing else writes the state while
            // isDeleting is set.
            _state.value = result.fold(
                onSuccess = {
                    start.copy(isDeleting = false, deleted = true)
                },
                onFailure = { error ->
                    start.copy(
                        isDeleting = false,
                        error = error.userVisibleMessage("注销失败，请稍后重试"),
                    )
                },
            )
        }
    }
}
