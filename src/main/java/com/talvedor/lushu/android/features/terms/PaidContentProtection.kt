/*
 * Sets FLAG_SECURE on the window that shows paid content for as long as a composable asks for it.
 * The composable finds the dialog's own window or the hosting activity's window. It then takes a
 * lease on that window from one shared lease object and releases the lease on disposal or when its
 * inputs change.
 */
package com.talvedor.lushu.android.features.terms

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

private val paidContentWindows = SecureContentLease<Window>(
    isSecure = { (it.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0 },
    setSecure = { window, enabled ->
        if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    },
)

private fun Context.contentActivity(): Activity? {
    var current: Context = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        val next = current.baseContext
        // Without this check, a wrapper whose base context is itself would loop forever.
        if (next === current) return null
        current = next
    }
    return null
}

@Composable
fun PaidContentProtection(enabled: Boolean) {
    // A dialog has its own window; otherwise fall back to the hosting activity's window.
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        ?: LocalContext.current.contentActivity()?.window
    // Both values are keys, so toggling enabled or moving to another window releases the old lease
    // before a new one is taken.
    DisposableEffect(enabled, window) {
        val release = if (enabled && window != null) paidContentWindows.acquire(window) else null
        onDispose { release?.invoke() }
    }
}
