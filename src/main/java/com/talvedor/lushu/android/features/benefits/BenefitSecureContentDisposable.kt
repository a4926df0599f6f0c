package com.talvedor.lushu.android.features.benefits

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/**
 * On dispose, clears FLAG_SECURE unless wasSecure. A null window makes dispose do nothing.
 */
private class BenefitSecureContentDisposable(
    private val window: Window?,
    private val wasSecure: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // Leave the flag in place if the window was already secure before this content.
        if (!wasSecure) window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
