/*
 * Restores the status bar's light-appearance flag to a saved value when a Compose effect is
 * disposed.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

private class BenefitDarkSheetStatusBarDisposable(
    private val previous: Boolean?,
    private val insets: WindowInsetsControllerCompat?
) :
    DisposableEffectResult {
    override fun dispose() {
        // A null saved value means there is nothing to restore, so the bar is left untouched. A
        // null controller also skips the write.
        val previous = previous ?: return
        insets?.isAppearanceLightStatusBars = previous
    }
}
