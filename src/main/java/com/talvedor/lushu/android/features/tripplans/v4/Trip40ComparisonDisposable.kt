/*
 * Cancels the held order comparison when the Compose effect that returned this result is disposed.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.DisposableEffectResult

class Trip40ComparisonDisposable(
    private val comparison: Trip40OrderComparison,
) : DisposableEffectResult {
    override fun dispose() {
        comparison.cancel()
    }
}
