/*
 * Reports camera failures to Compose by setting the error state, but only while the active flag is
 * set. Other preview events do nothing.
 */
package com.talvedor.lushu.android.features.weblogin

import androidx.compose.runtime.MutableState
import com.journeyapps.barcodescanner.CameraPreview
import kotlin.jvm.internal.Ref

class WebLoginCameraStateListener(
    private val active: Ref.BooleanRef,
    private val cameraError: MutableState<Boolean>,
) : CameraPreview.StateListener {
    override fun previewSized() = Unit
    override fun previewStarted() = Unit
    override fun previewStopped() = Unit
    override fun cameraError(error: Exception) {
        // Only ever sets true; nothing here clears the error.
        if (active.element) cameraError.value = true
    }
    override fun cameraClosed() = Unit
}
