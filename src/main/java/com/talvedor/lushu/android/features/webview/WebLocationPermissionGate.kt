/*
 * Decides whether a page may receive geolocation and holds at most one pending prompt. request
 * cancels any earlier prompt, checks the origin and issues the next numbered request. resolve,
 * cancel or navigation to another document then completes its callback exactly once. An origin
 * passes only if privacy is accepted, the entry URL is an allowed HTTPS host, and its origin
 * equals the current page's.
 */
package com.talvedor.lushu.android.features.webview

import java.net.URI

/** HTTPS hosts that may receive browser geolocation. */
private val bookingLocationHosts: Set<String> = setOf("htravelserver.huazhu.com", "htravel.huazhu.com")
fun huazhuHttpsOrigin(url: String): String? = runCatching {
    val uri = URI(url)
    val host = uri.host?.lowercase() ?: return@runCatching null
    if (uri.scheme.equals("https", ignoreCase = true) && uri.rawUserInfo == null &&
        uri.port in setOf(-1, 443) && host in bookingLocationHosts) {
        "https://$host"
    } else null
}.getOrNull()

class WebLocationPermissionGate(
    private val entryUrl: String,
    private val currentUrl: () -> String,
    private val privacyAccepted: () -> Boolean
) {
    private data class Pending(
        val request: WebLocationRequest,
        val documentUrl: String,
        val complete: (Boolean) -> Unit
    )

    private var nextId = 0L
    private var pending: Pending? = null

    fun request(origin: String, complete: (Boolean) -> Unit): WebLocationRequest? {
        cancel()
        if (!canRequest(origin)) {
            complete(false)
            return null
        }
        val request = WebLocationRequest(++nextId, origin)
        pending = Pending(request, currentUrl(), complete)
        return request
    }

    fun resolve(
        id: Long,
        userAllowed: Boolean,
        nativePermission: Boolean,
        systemLocation: Boolean
    ) {
        // A stale or unknown id returns without calling any callback.
        val current = pending?.takeIf { it.request.id == id } ?: return
        pending = null
        // The origin is checked again here because the page or privacy state may change while the
        // dialog is open.
        current.complete(userAllowed && nativePermission && systemLocation &&
            canRequest(current.request.origin))
    }

    fun isPending(id: Long): Boolean = pending?.request?.id == id

    fun navigationStarted(documentUrl: String) {
        if (pending?.documentUrl != documentUrl) cancel()
    }

    fun cancel() {
        val current = pending
        pending = null
        current?.complete?.invoke(false)
    }

    private fun canRequest(origin: String): Boolean {
        if (!privacyAccepted() || huazhuHttpsOrigin(entryUrl) == null) return false
        val requestOrigin = huazhuHttpsOrigin(origin) ?: return false
        return requestOrigin == huazhuHttpsOrigin(currentUrl())
    }
}
