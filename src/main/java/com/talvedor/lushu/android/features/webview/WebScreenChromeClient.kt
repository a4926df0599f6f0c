/*
 * Bridges WebView chrome callbacks to Compose state. Geolocation prompts go through the gate, and
 * its answer goes back to WebView. The resulting request, or null if refused at once, is exposed
 * so a dialog can show it. Progress is clamped to 0–100 and loading ends at 100. Blank titles keep
 * the previous one.
 */
package com.talvedor.lushu.android.features.webview

import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Chrome client that routes geolocation prompts through the permission gate and tracks progress and title. */
internal class WebScreenChromeClient(
    private val owner: WebView,
    private val locationGate: WebLocationPermissionGate,
    private val currentUrl: MutableState<String>,
    private val locationRequest: MutableState<WebLocationRequest?>,
    private val progress: MutableIntState,
    private val isLoading: MutableState<Boolean>,
    private val resolvedTitle: MutableState<String?>
) : WebChromeClient() {
    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        owner.url?.let { currentUrl.value = it }
        // The false third argument tells WebView not to retain the decision, so each prompt is
        // asked again.
        val request = locationGate.request(origin) { allowed ->
            callback.invoke(origin, allowed, false)
        }
        // Null when the gate refused immediately, which leaves no dialog to show.
        locationRequest.value = request
    }

    override fun onGeolocationPermissionsHidePrompt() {
        // Cancelling completes the pending callback with a refusal before the dialog state is
        // cleared.
        locationGate.cancel()
        locationRequest.value = null
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progress.intValue = newProgress.coerceIn(0, 100)
        if (newProgress >= 100) isLoading.value = false
    }

    override fun onReceivedTitle(view: WebView?, pageTitle: String?) {
        pageTitle?.takeIf { it.isNotBlank() }?.let { resolvedTitle.value = it }
    }
}
