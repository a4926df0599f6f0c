/*
 * Disposal result for a Compose DisposableEffect: on dispose it removes the given observer from
 * the owner's lifecycle, so the observer gets no events after the effect leaves composition.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MyPoiCommentsObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
