/*
 * Turns the callback-based getCurrentLocation request into a suspend call that returns the
 * provider's location or null.
 */
package com.talvedor.lushu.android.features.home.map

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

@SuppressLint("MissingPermission")
private suspend fun requestCurrentLocation(
    manager: LocationManager,
    provider: String,
    context: Context,
): Location? =
    suspendCancellableCoroutine { continuation ->
        val cancellationSignal = CancellationSignal()
        continuation.invokeOnCancellation { cancellationSignal.cancel() }
        // The callback runs on the main executor, and the isActive check skips resuming once the
        // coroutine was cancelled, since cancellation also cancels the request through the signal.
        manager.getCurrentLocation(provider, cancellationSignal, context.mainExecutor) { location ->
            if (continuation.isActive) continuation.resume(location)
        }
    }
