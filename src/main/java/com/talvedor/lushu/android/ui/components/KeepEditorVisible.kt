/*
 * Scrolls a focused element back into view when the keyboard inset or the element's own size
 * changes. Focus and size flow into remembered state through the chained modifiers, and an effect
 * keyed on them asks the requester to scroll.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity

@Composable
fun Modifier.keepEditorVisible(): Modifier {
    val requester = remember { BringIntoViewRequester() }
    val focused = remember { mutableStateOf(false) }
    // Holds the decorated element's height in pixels, written by onSizeChanged below.
    val imeHeight = remember { mutableIntStateOf(0) }
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // Any key change cancels a pending run, so only the latest layout is scrolled to.
    LaunchedEffect(focused.value, imeBottom, imeHeight.intValue) {
        if (focused.value) {
            // Wait one frame before asking to be scrolled into view.
            withFrameNanos {}
            requester.bringIntoView()
        }
    }
    return bringIntoViewRequester(requester)
        .onFocusChanged { focused.value = it.isFocused }
        .onSizeChanged { imeHeight.intValue = it.height }
}
