/*
 * Adapts a Trip40LiveSession to Compose's DisposableEffectResult so that disposing the effect
 * closes the session.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.DisposableEffectResult

class Trip40CloudEditorDisposable(
    private val server: Trip40LiveSession
) : DisposableEffectResult {
    override fun dispose() {
        server.close()
    }
}
