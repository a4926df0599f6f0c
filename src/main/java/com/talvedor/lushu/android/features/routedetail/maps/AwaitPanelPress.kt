package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Waits for the first press on the panel, even if a child already consumed it.
private suspend fun AwaitPointerEventScope.awaitPanelPress() {
    // Returns on the first down event and does not consume it here.
    awaitFirstDown(requireUnconsumed = false)
}
