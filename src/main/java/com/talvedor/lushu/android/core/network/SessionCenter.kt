/*
 * Broadcasts session events to any collector through one process-wide shared flow.
 */
package com.talvedor.lushu.android.core.network

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object SessionCenter {
    sealed interface Event {
        data object LoginNeededHint : Event
        data object SessionExpired : Event
    }

    /**
     * There is no replay, so events emitted while nobody collects are lost. DROP_OLDEST keeps
     * tryEmit from failing once four events are buffered.
     */
    private val _events = MutableSharedFlow<Event>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val events: SharedFlow<Event> = _events

    fun emit(event: Event) {
        _events.tryEmit(event)
    }
}
