package com.talvedor.lushu.android.features.home

import android.location.Location
import java.util.function.Consumer
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the waiting coroutine with the location delivered by the one-shot location request,
 * as long as that coroutine is still active.
 */
internal class CurrentLocationConsumer<T>(
    private val continuation: CancellableContinuation<Location>,
) : Consumer<Location> {
    /**
     * Resumes only while the coroutine is active, so a location arriving after cancellation or
     * after an earlier resume is dropped.
     */
    override fun accept(location: Location) {
        if (continuation.isActive) continuation.resume(location)
    }
}
