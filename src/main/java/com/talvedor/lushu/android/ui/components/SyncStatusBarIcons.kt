package com.talvedor.lushu.android.ui.components

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Keeps the status bar icons readable over [background] while this page shows: light icons on a
 * dark background, dark ones on a light background. The request goes through StatusBarIconArbiter,
 * so when the page leaves, the request below it applies again.
 */
@Composable
fun SyncStatusBarIcons(background: Color) {
    val view = LocalView.current
    val lightIcons = background.luminance() < 0.5f
    DisposableEffect(view, lightIcons) {
        var context = view.context
        while (context !is Activity && context is ContextWrapper) context = context.baseContext
        val window = (context as? Activity)?.window
        val apply: (Boolean) -> Unit = { light ->
            window?.let { WindowCompat.getInsetsController(it, view).isAppearanceLightStatusBars = !light }
        }
        val token = StatusBarIconArbiter.enter(lightIcons, apply)
        onDispose { StatusBarIconArbiter.leave(token, apply) }
    }
}
