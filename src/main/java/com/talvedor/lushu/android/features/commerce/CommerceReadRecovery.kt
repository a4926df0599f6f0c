package com.talvedor.lushu.android.features.commerce

import java.io.IOException
import java.net.ProtocolException
import javax.net.ssl.SSLException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

// Retries the read once after a short pause on I/O failure; TLS and protocol errors are not retried.
suspend fun <T> recoverCommerceRead(block: suspend () -> T): T {
    return try {
        block()
    } catch (error: IOException) {
        currentCoroutineContext().ensureActive()
        // SSLException and ProtocolException are IOException subtypes, so they must be rethrown
        // before the retry path.
        if (error is SSLException || error is ProtocolException) throw error
        delay(150L)
        currentCoroutineContext().ensureActive()
        // A second failure propagates unchanged; block runs at most twice.
        block()
    }
}
