/*
 * Routes user-facing operation messages to collectors of the shared flow returned by flow().
 */
package com.talvedor.lushu.android.ui.components

import kotlinx.coroutines.flow.MutableSharedFlow

object OperationFeedbackCenter {
    private val events = MutableSharedFlow<OperationFeedbackEvent>(extraBufferCapacity = 1)

    internal fun flow(): MutableSharedFlow<OperationFeedbackEvent> = events

    fun show(message: String, type: OperationFeedbackType) {
        // tryEmit never suspends, and an event that finds the single buffer slot full is dropped.
        if (message.isNotBlank()) events.tryEmit(OperationFeedbackEvent(message, type))
    }
}
