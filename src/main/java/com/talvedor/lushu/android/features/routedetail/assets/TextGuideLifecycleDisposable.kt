/*
 * Detaches the given lifecycle observer from its owner's lifecycle when the text guide effect
 * leaves composition, so it stops receiving events.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class TextGuideLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
