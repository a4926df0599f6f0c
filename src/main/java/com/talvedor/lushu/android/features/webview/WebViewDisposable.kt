package com.talvedor.lushu.android.features.webview

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

/** Cancels any pending location request and tears down the WebView. */
internal class WebViewDisposable(
    private val locationGate: WebLocationPermissionGate,
    private val webView: WebView
) : DisposableEffectResult {
    override fun dispose() {
        // Cancel first so a pending geolocation callback is answered false before the WebView is
        // destroyed.
        locationGate.cancel()
        webView.stopLoading()
        webView.destroy()
    }
}
