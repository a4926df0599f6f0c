package com.talvedor.lushu.android.features.share

import java.util.concurrent.CancellationException

// Cancellation is passed on; any other failure counts as an unsent share.
internal suspend fun attemptWeChatSend(send: suspend () -> Boolean): Boolean =
    try {
        send()
    } catch (exception: CancellationException) {
        // Cancellation must propagate, or the cancelled caller would fall back to system share.
        throw exception
    } catch (_: Exception) {
        false
    }
