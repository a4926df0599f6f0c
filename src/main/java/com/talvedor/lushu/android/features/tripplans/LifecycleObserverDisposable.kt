/*
 * Detaches a lifecycle observer from its owner when the Compose disposable effect that returned
 * this result is disposed, which stops further event delivery.
 */
package com.talvedor.lushu.android.features.tripplans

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
