/*
 * Disposal handler that, once its effect leaves composition, asks the commerce view model to clear
 * sensitive state.
 */
package com.talvedor.lushu.android

import androidx.compose.runtime.DisposableEffectResult
import com.talvedor.lushu.android.features.commerce.CommerceViewModel

private class ClearCommerceStateOnDispose(
    private val commerceViewModel: CommerceViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        commerceViewModel.clearSensitiveState()
    }
}
