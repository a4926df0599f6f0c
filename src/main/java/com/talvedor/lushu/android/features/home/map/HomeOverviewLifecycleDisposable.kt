/*
 * Disposing removes the held observer from the owner's lifecycle, so it stops receiving lifecycle
 * events once the effect is disposed.
 */
package com.talvedor.lushu.android.features.home.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class HomeOverviewLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
