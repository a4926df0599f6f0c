/*
 * Sends a decoded barcode's text to the handler held in Compose state, but only while the active
 * flag is set.
 */
package com.talvedor.lushu.android.features.weblogin

import androidx.compose.runtime.State
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import kotlin.jvm.internal.Ref

class WebLoginCameraBarcodeCallback(
    private val active: Ref.BooleanRef,
    private val view: BarcodeView,
    private val latestCode: State<(String) -> Unit>,
) : BarcodeCallback {
    override fun barcodeResult(result: BarcodeResult) {
        if (active.element) {
            // Pausing the camera first stops further results from arriving before the handler
            // runs; the handler is read from state at call time.
            view.pause()
            latestCode.value(result.text)
        }
    }
}
