/*
 * Creates the benefit controller with its repository, viewModelScope and lazily built operations,
 * and clears it when the view model is cleared.
 */
package com.talvedor.lushu.android.features.benefits

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.features.commerce.CommerceOperationStorage
import com.talvedor.lushu.android.features.commerce.CommerceOperationStore
import com.talvedor.lushu.android.features.listings.signupOwner

class BenefitViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val tokens = TokenStore.shared(application)
    /**
     * Read once, so owner stays fixed to this token's signup owner, or empty without one, while
     * currentOwner re-reads on each call.
     */
    private val captured = tokens.readToken()
    private val operations by lazy {
        BenefitOperations(
            owner = captured?.let(::signupOwner).orEmpty(),
            currentOwner = { tokens.readToken()?.let(::signupOwner) },
            storage = CommerceOperationStore(application) as CommerceOperationStorage,
            fingerprint = BenefitIntentFingerprint::digest
        )
    }

    /**
     * The lambda delays building operations and its store until the controller first calls it.
     */
    val controller = BenefitController(
        repository = BenefitRepository(application),
        operations = { operations },
        scope = viewModelScope
    )

    override fun onCleared() {
        controller.clear()
        super.onCleared()
    }
}
