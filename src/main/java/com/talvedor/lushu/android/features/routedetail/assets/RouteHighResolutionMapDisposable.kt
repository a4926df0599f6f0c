/*
 * When the map effect is disposed, it switches navigation bar icons back to the light-background
 * style, and it does nothing if no controller exists.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class RouteHighResolutionMapDisposable(
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        controller?.isAppearanceLightNavigationBars = true
    }
}
