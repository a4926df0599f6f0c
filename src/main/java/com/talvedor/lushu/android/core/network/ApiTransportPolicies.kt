/*
 * Names the HttpTransportPolicy instances ApiClient builds services from. Only default allows
 * connection-failure retries and redirect following and turns on the mutation guard; the others
 * make a single attempt without redirects, and only trip40Routing sets 75-second read and call
 * timeouts.
 */
package com.talvedor.lushu.android.core.network

internal object ApiTransportPolicies {
    val trip40Routing = HttpTransportPolicy(
        retryOnConnectionFailure = false,
        followRedirects = false,
        followSslRedirects = false,
        readTimeoutSeconds = 75,
        callTimeoutSeconds = 75
    )
    val contentAssetExport = HttpTransportPolicy(
        retryOnConnectionFailure = false,
        followRedirects = false,
        followSslRedirects = false
    )

    val default = HttpTransportPolicy(
        retryOnConnectionFailure = true,
        followRedirects = true,
        followSslRedirects = true,
        guardDefaultMutations = true
    )

    val authSingleAttempt = HttpTransportPolicy(
        retryOnConnectionFailure = false,
        followRedirects = false,
        followSslRedirects = false
    )

    val mutationSingleAttempt = HttpTransportPolicy(
        retryOnConnectionFailure = false,
        followRedirects = false,
        followSslRedirects = false
    )
}
