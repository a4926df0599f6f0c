/*
 * Tears down a barcode camera when a Compose effect is disposed. It clears the active flag, stops
 * decoding, pauses the view and unregisters the lifecycle observer.
 */
package com.talvedor.lushu.android.features.weblogin

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.journeyapps.barcodescanner.BarcodeView
import kotlin.jvm.internal.Ref

class CameraScanDisposable(
    private val active: Ref.BooleanRef,
    private val view: BarcodeView,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared first, so callbacks that check this flag ignore results or errors arriving while
        // the camera stops.
        active.element = false
        view.stopDecoding()
        view.pause()
        lifecycle.removeObserver(observer)
    }
}
