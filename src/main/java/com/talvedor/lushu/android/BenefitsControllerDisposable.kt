/*
 * Clears the benefit view model's controller when the surrounding Compose effect is disposed.
 */
package com.talvedor.lushu.android

import androidx.compose.runtime.DisposableEffectResult
import com.talvedor.lushu.android.features.benefits.BenefitViewModel

private class BenefitsControllerDisposable(
    private val benefits: BenefitViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        benefits.controller.clear()
    }
}
