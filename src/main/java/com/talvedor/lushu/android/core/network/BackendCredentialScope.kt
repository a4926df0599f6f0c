/*
 * Checks whether a URL falls under the configured API base by matching scheme, host, port and path
 * prefix. It also builds per-file auth tags that carry the captured token only for API-relative
 * URLs within that scope.
 */
package com.talvedor.lushu.android.core.network

import com.talvedor.lushu.android.core.config.AppConfig
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class BackendCredentialScope(private val apiBase: HttpUrl) {
    constructor(apiBase: String = AppConfig.API_BASE_URL) : this(apiBase.toHttpUrl())

    fun contains(url: HttpUrl): Boolean =
        url.scheme == apiBase.scheme && url.host == apiBase.host && url.port == apiBase.port && url.encodedPath.startsWith(apiBase.encodedPath)

    fun fileAuth(url: String, capturedToken: String, apiRelativePath: Boolean): ExplicitAuthToken {
        // URLs that fail to parse count as out of scope and get an empty token.
        val inScope = apiRelativePath && (url.toHttpUrlOrNull()?.let(::contains) ?: false)
        val validated = if (inScope) capturedToken else ""
        return ExplicitAuthToken(validated, suppressSessionEvents = true)
    }
}
