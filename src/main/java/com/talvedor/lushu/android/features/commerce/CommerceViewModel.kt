/*
 * Creates the commerce CommerceController on first use and clears its sensitive state when the
 * ViewModel is cleared. Building the controller also builds the lazy operations helper, because
 * the controller takes it as an argument.
 */
package com.talvedor.lushu.android.features.commerce

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.features.listings.signupOwner

class CommerceViewModel(application: Application) : AndroidViewModel(application) {
    private val tokens = TokenStore.shared(application)
    /**
     * The token is read once, at construction. A null token gives the empty-string owner below,
     * while currentOwner reads the token again on each call.
     */
    private val captured = tokens.readToken()
    private val gateway = CommerceRepository(application)
    private val operations by lazy {
        CommerceOperations(
            captured?.let(::signupOwner) ?: "",
            currentOwner = { tokens.readToken()?.let(::signupOwner) },
            storage = CommerceOperationStore(application),
        )
    }

    // Kept as an explicit delegate so clearing can skip creating the controller.
    private val controllerDelegate = lazy {
        CommerceController(
            gateway = gateway,
            operations = operations,
            scope = viewModelScope,
        )
    }
    val controller by controllerDelegate

    fun clearSensitiveState() {
        // Without this check, reading controller would build the controller and operations just to
        // clear them.
        if (controllerDelegate.isInitialized()) controller.clearSensitiveState()
    }

    override fun onCleared() {
        clearSensitiveState()
        super.onCleared()
    }
}
