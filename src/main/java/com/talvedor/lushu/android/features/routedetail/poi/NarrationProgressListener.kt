/*
 * Relays text-to-speech progress callbacks to Compose state by posting every update through the
 * given handler. State writes therefore run on that handler's thread instead of the engine's
 * callback thread.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import android.os.Handler
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.MutableState

class NarrationProgressListener internal constructor(
    private val mainHandler: Handler,
    private val playing: MutableState<Boolean>,
    private val spokenEnd: MutableState<Int?>
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        mainHandler.post {
            playing.value = true
            spokenEnd.value = null
        }
    }

    override fun onRangeStart(
        utteranceId: String?,
        start: Int,
        end: Int,
        frame: Int
    ) {
        // Only the end offset of the range being spoken is kept; onStart, onDone and onError reset
        // it to null.
        mainHandler.post { spokenEnd.value = end }
    }

    override fun onDone(utteranceId: String?) {
        mainHandler.post {
            playing.value = false
            spokenEnd.value = null
        }
    }

    override fun onError(utteranceId: String?) {
        mainHandler.post {
            playing.value = false
            spokenEnd.value = null
        }
    }
}
