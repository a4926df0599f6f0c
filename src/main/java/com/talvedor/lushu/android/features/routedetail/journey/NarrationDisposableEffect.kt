/*
 * Cleanup for a text-to-speech narration DisposableEffect: it marks the effect ended, stops and
 * shuts down the engine, clears the engine state, and resets the active sentence.
 */
package com.talvedor.lushu.android.features.routedetail.journey

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class NarrationDisposableEffect(
    private var disposed: Ref.BooleanRef,
    private val localEngine: Ref.ObjectRef<TextToSpeech?>,
    private val onActiveSentenceChanged: (Int?) -> Unit,
    private val engineDelegate: MutableState<TextToSpeech?>,
) : DisposableEffectResult {
  /**
   * Throws if the engine was never assigned before dispose runs.
   */
  private val engine: TextToSpeech
    get() = localEngine.element
        ?: throw UninitializedPropertyAccessException("lateinit property localEngine has not been initialized")

  override fun dispose() {
    disposed.element = true
    engine.stop()
    engine.shutdown()
    engineDelegate.value = null
    onActiveSentenceChanged(null)
  }
}
