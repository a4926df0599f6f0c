/*
 * Acts as a Compose DisposableEffectResult whose dispose clears the window's keep-screen-on flag,
 * or does nothing when the window is null.
 */
package com.talvedor.lushu.android.features.offline

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/** 离开组合时撤掉 FLAG_KEEP_SCREEN_ON。 */
class ClearWindowFlagsOnDispose(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
