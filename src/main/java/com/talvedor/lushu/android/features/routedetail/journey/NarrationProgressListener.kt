/*
 * Relays text-to-speech utterance progress to Compose state. Each callback posts its state update
 * through the main handler, because the engine invokes these callbacks off the main thread.
 */
package com.talvedor.lushu.android.features.routedetail.journey

import android.os.Handler
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.MutableState

internal class NarrationProgressListener(
    private val mainHandler: Handler,
    private val onActiveSentenceChanged: (Int?) -> Unit,
    private val playingDelegate: MutableState<Boolean>,
    private val sentences: List<String>,
) : UtteranceProgressListener() {
  override fun onStart(utteranceId: String?) {
    // Utterance ids end with "-<sentence index>"
    val index = utteranceId?.substringAfterLast('-')?.toIntOrNull()
    // A missing or unparsable index still marks playback as playing, with no sentence highlighted.
    mainHandler.post {
      playingDelegate.value = true
      onActiveSentenceChanged(index)
    }
  }

  override fun onDone(utteranceId: String?) {
    val index = utteranceId?.substringAfterLast('-')?.toIntOrNull() ?: return
    // Only the final sentence ends playback. For example, with 3 sentences, "…-1" finishing
    // changes nothing, while "…-2" clears the playing flag and the highlight.
    if (index == sentences.lastIndex) mainHandler.post {
      playingDelegate.value = false
      onActiveSentenceChanged(null)
    }
  }

  override fun onError(utteranceId: String?) {
    // Any error resets the state, whichever sentence failed.
    mainHandler.post {
      playingDelegate.value = false
      onActiveSentenceChanged(null)
    }
  }
}
