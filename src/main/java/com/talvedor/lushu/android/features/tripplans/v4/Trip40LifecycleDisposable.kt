/*
 * Removes the given lifecycle observer from its owner when the Compose effect that returned this
 * result is disposed.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class Trip40LifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
