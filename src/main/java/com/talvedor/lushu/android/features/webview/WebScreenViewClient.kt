/*
 * Mirrors page-load events into Compose state and keeps the location gate in step with navigation.
 * A page start resets failure and progress. A page finish completes loading only when no error was
 * recorded. Main-frame errors set a failure reason. Non-HTTPS links are blocked. Renderer loss is
 * absorbed by failing the page and cancelling any prompt.
 */
package com.talvedor.lushu.android.features.webview

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** WebView client that tracks page state and cancels pending geolocation prompts on navigation or renderer loss. */
internal class WebScreenViewClient(
    private val locationGate: WebLocationPermissionGate,
    private val currentUrl: MutableState<String>,
    private val locationRequest: MutableState<WebLocationRequest?>,
    private val failureReason: MutableState<ExternalWebFailureReason?>,
    private val isLoading: MutableState<Boolean>,
    private val progress: MutableIntState,
    private val currentNetworkAvailable: State<Boolean>,
    private val renderProcessGone: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        (view?.url ?: url)?.let {
            currentUrl.value = it
            // A start on another document URL cancels a prompt tied to the previous one, while the
            // same URL keeps it.
            locationGate.navigationStarted(it)
        }
        val pending = locationRequest.value
        // The dialog stays only while the gate still holds that id, so a prompt just cancelled by
        // navigation is cleared.
        if (pending == null || !locationGate.isPending(pending.id)) {
            locationRequest.value = null
        }
        failureReason.value = null
        isLoading.value = true
        progress.intValue = 0
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Skipped after an error so that a finish callback for a failed load cannot overwrite the
        // failure with 100%.
        if (failureReason.value == null) {
            progress.intValue = 100
            isLoading.value = false
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        if (request?.isForMainFrame == true) {
            // Offline is chosen only when the network state reports no connection; otherwise the
            // error counts as Load.
            failureReason.value =
                if (currentNetworkAvailable.value) ExternalWebFailureReason.Load
                else ExternalWebFailureReason.Offline
            isLoading.value = false
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // A missing response counts as 0 and is ignored. A main-frame 404 sets Load, while a 404
        // on an image changes nothing.
        if (request?.isForMainFrame == true && (errorResponse?.statusCode ?: 0) >= 400) {
            failureReason.value = ExternalWebFailureReason.Load
            isLoading.value = false
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Returning true cancels the load, so http, custom-scheme and scheme-less requests never
        // navigate.
        return request?.url?.scheme != "https"
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        locationGate.cancel()
        locationRequest.value = null
        failureReason.value = ExternalWebFailureReason.Load
        isLoading.value = false
        renderProcessGone.value = true
        // Returning true tells WebView the crash is handled so the app keeps running. This WebView
        // cannot be reused afterwards.
        return true
    }
}
