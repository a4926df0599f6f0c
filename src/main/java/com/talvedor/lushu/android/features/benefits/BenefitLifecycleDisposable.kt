/*
 * Cleans up after an effect that observed a lifecycle. On disposal it unregisters the observer
 * from the owner and then calls controller.leave.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class BenefitLifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val controller: BenefitController
) :
    DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so no lifecycle event reaches the controller after it has
        // been told to leave.
        owner.lifecycle.removeObserver(observer)
        controller.leave()
    }
}
