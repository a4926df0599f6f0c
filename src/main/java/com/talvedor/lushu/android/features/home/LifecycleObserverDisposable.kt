/*
 * Returned from a Compose DisposableEffect. When the effect leaves composition or restarts, it
 * removes the observer from the owner's lifecycle, so the observer stops receiving events.
 */
package com.talvedor.lushu.android.features.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
