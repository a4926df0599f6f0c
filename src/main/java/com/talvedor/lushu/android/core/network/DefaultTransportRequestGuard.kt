/*
 * Fails a request with an IOException before it reaches the network when
 * DefaultTransportRequestPolicy refuses its method and path; any other request is passed on
 * unchanged.
 */
package com.talvedor.lushu.android.core.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/** Rejects requests whose method/path is not allowed by [DefaultTransportRequestPolicy]. */
class DefaultTransportRequestGuard : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (
            !DefaultTransportRequestPolicy.allows(
                method = request.method,
                encodedPath = request.url.encodedPath,
            )
        ) {
            // An IOException reaches the caller as an ordinary call failure, for example through
            // onFailure for enqueued calls.
            throw IOException("写请求必须使用单次传输通道")
        }
        return chain.proceed(request)
    }
}
