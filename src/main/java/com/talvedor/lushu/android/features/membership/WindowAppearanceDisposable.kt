/*
 * Holds what a Compose disposable effect must undo when it leaves: the lifecycle observer it
 * registered and the window's system bar appearance.
 */
package com.talvedor.lushu.android.features.membership

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer and restores light system bar icons on dispose. */
internal class WindowAppearanceDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // With no window, only the observer is removed. Otherwise the status and navigation bars
        // are both set back to light appearance.
        window?.let {
            val controller = WindowCompat.getInsetsController(it, it.decorView)
            controller.isAppearanceLightStatusBars = true
            controller.isAppearanceLightNavigationBars = true
        }
    }
}
