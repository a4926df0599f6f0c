/*
 * Removes the token and Authorization headers from any request whose URL lies outside the backend
 * scope, so credentials are only sent there; in-scope requests proceed untouched.
 */
package com.talvedor.lushu.android.core.network

import okhttp3.Interceptor
import okhttp3.Response

class BackendCredentialScopeInterceptor(private val scope: BackendCredentialScope) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val safe = request.takeUnless { scope.contains(it.url) } ?: return chain.proceed(request)
        return chain.proceed(safe.newBuilder().removeHeader("token").removeHeader("Authorization").build())
    }
}
