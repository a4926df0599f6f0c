/*
 * Clears a shared post-payment route action when its Compose effect is disposed.
 */
package com.talvedor.lushu.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.talvedor.lushu.android.features.payment.PostPaymentRouteAction

internal class PostPaymentRouteDisposable(
    private val guideId: Int,
    private val postPaymentRouteActionDelegate: MutableState<PostPaymentRouteAction?>
) : DisposableEffectResult {
    override fun dispose() {
        // Only an action for this same guide is cleared, so an action already set for a different
        // guide survives this disposal.
        if (postPaymentRouteActionDelegate.value?.guideId == guideId) {
            postPaymentRouteActionDelegate.value = null
        }
    }
}
