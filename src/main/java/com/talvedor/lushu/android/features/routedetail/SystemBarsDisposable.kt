/*
 * On disposal, sets both the status bar and navigation bar appearance to light, which gives them
 * dark foreground icons. A null window makes disposal do nothing.
 */
package com.talvedor.lushu.android.features.routedetail

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat

internal class SystemBarsDisposable(
    private val window: Window?,
) : DisposableEffectResult {

    override fun dispose() {
        val disposedWindow = window ?: return
        WindowCompat.getInsetsController(disposedWindow, disposedWindow.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }
}
