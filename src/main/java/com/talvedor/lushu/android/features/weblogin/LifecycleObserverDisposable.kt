/*
 * Unregisters a lifecycle observer when its Compose effect is disposed, so it no longer receives
 * lifecycle events.
 */
package com.talvedor.lushu.android.features.weblogin

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
