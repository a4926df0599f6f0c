/*
 * Runs a read at most twice, checking cancellation and calling owner before each attempt.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.io.IOException
import java.net.ProtocolException
import javax.net.ssl.SSLException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

suspend fun <T> trip40ReadRecovery(
    method: String,
    owner: () -> Unit,
    read: suspend () -> T
): T {
    currentCoroutineContext().ensureActive()
    owner()
    try {
        return read()
    } catch (error: IOException) {
        currentCoroutineContext().ensureActive()
        // Only a GET failing with an IOException other than SSLException or ProtocolException is
        // retried, after 150 ms; the second attempt's failure propagates.
        if (method != "GET" || error is SSLException || error is ProtocolException) throw error
        delay(150)
    }
    currentCoroutineContext().ensureActive()
    owner()
    return read()
}
