/*
 * Holds one client's HTTP transport settings: retry and redirect flags, a mutation guard flag, and
 * read and call timeouts in seconds.
 */
package com.talvedor.lushu.android.core.network

internal data class HttpTransportPolicy(
    val retryOnConnectionFailure: Boolean,
    val followRedirects: Boolean,
    val followSslRedirects: Boolean,
    val guardDefaultMutations: Boolean = false,
    val readTimeoutSeconds: Long = 15,
    val callTimeoutSeconds: Long = 0
)
