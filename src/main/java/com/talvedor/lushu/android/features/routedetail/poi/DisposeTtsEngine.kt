/*
 * Disposal result for a text-to-speech effect. It marks the shared disposed flag, stops and shuts
 * down the engine held in the shared reference, then clears the engine state.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

class DisposeTtsEngine(
    private val disposed: Ref.BooleanRef,
    private val localEngine: Ref.ObjectRef<TextToSpeech?>,
    private val engine: MutableState<TextToSpeech?>
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is set first so other code holding the same reference can tell the effect has
        // ended.
        disposed.element = true
        // localEngine is a lateinit local, so reading it before assignment fails
        (localEngine.element
            ?: throw UninitializedPropertyAccessException("lateinit property localEngine has not been initialized")).stop()
        (localEngine.element
            ?: throw UninitializedPropertyAccessException("lateinit property localEngine has not been initialized")).shutdown()
        engine.value = null
    }
}
