package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Disposable handle that removes the observer when disposed.
 */
private class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    /**
     * Removes [observer] from the [lifecycleOwner].
     */
    override fun dispose() {
        // Without removal the lifecycle keeps holding the observer, which goes on receiving events
        // after the effect is disposed.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
