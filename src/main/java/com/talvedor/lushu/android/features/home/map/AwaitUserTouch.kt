/*
 * Watches pointer input forever and, on each new press, sets userTouched and calls whatever
 * interaction callback the State currently holds.
 */
package com.talvedor.lushu.android.features.home.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

private suspend fun AwaitPointerEventScope.awaitUserTouch(
    userTouched: MutableState<Boolean>,
    latestOnUserInteraction: State<() -> Unit>,
) {
    while (true) {
        // The Initial pass delivers events before child handlers, so a press is still seen here
        // even if a child later consumes it.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val changes = event.changes
        // A change counts only when pressed now but not before, so a held or dragged finger does
        // not fire again.
        val pointerDown = changes.any { change ->
            change.pressed && !change.previousPressed
        }
        if (pointerDown) {
            userTouched.value = true
            latestOnUserInteraction.value.invoke()
        }
    }
}
