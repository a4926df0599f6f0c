/*
 * Turns a GCJ-02 coordinate into one address string using the platform Geocoder, after converting
 * it to WGS-84. On API 33 and later it uses the listener callback. Earlier versions run the
 * blocking call on a shared one-thread executor. The callbacks, exceptions and cancellation all
 * race for one completion flag, so the coroutine resumes at most once. It returns null when no
 * geocoder is present, on error, or when the result is empty, blank or over 255 characters.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build

import com.talvedor.lushu.android.core.map.CoordinateTransform

import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class Trip40AndroidAddressLookup(context: Context) {
    private val appContext = context.applicationContext

    suspend fun lookup(latitude: Double, longitude: Double): String? {
        val wgs84 = CoordinateTransform.gcj02ToWgs84(latitude, longitude)
        if (!Geocoder.isPresent()) return null
        return suspendCancellableCoroutine { continuation ->
            val completed = AtomicBoolean(false)
            val legacyHandle = AtomicReference<Future<*>?>(null)
            fun complete(result: List<Address>?) {
                if (completed.compareAndSet(false, true)) {
                    if (!continuation.isActive) return
                    val address = result?.firstOrNull()
                    continuation.resume(
                        (address?.getAddressLine(0)?.takeIf(String::isNotBlank)
                            ?: address?.featureName?.takeIf(String::isNotBlank))
                            ?.trim()
                            ?.takeIf { it.length <= 255 },
                    )
                }
            }
            // Setting the flag makes a late geocoder result get dropped, and a pending legacy task
            // is cancelled and removed from the queue.
            continuation.invokeOnCancellation {
                completed.set(true)
                legacyHandle.get()?.let {
                    it.cancel(true)
                    if (it is Runnable) legacyExecutor.remove(it)
                }
            }
            try {
                val geocoder = Geocoder(appContext, Locale.SIMPLIFIED_CHINESE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    geocoder.getFromLocation(wgs84.latitude, wgs84.longitude, 1, object : Geocoder.GeocodeListener {
                        override fun onGeocode(addresses: MutableList<Address>) = complete(addresses)
                        override fun onError(errorMessage: String?) = complete(null)
                    })
                } else {
                    val handle = legacyExecutor.submit(Runnable {
                        try {
                            @Suppress("DEPRECATION")
                            complete(geocoder.getFromLocation(wgs84.latitude, wgs84.longitude, 1))
                        } catch (_: Exception) {
                            complete(null)
                        }
                    })
                    legacyHandle.set(handle)
                    // Cancellation may run before the handle is stored, when it could not see the
                    // task; this re-check cancels the task in that case.
                    if (completed.get()) {
                        handle.cancel(true)
                        if (handle is Runnable) legacyExecutor.remove(handle)
                    }
                }
            } catch (_: Exception) {
                // A full legacy queue makes submit throw under AbortPolicy, and that failure ends
                // here as a null result.
                complete(null)
            }
        }
    }

    companion object {
        // Runs the blocking pre-API-33 geocoder calls on one daemon thread; at most one request
        // waits in the queue and further submissions are rejected.
        internal val legacyExecutor = ThreadPoolExecutor(
            1,
            1,
            30,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(1),
            { runnable -> Thread(runnable, "trip40-address-lookup").apply { isDaemon = true } },
            ThreadPoolExecutor.AbortPolicy(),
        ).apply { allowCoreThreadTimeOut(true) }

    }
}
