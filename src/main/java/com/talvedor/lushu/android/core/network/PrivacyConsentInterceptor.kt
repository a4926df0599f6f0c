/*
 * Rejects each request with an IOException while privacy consent is not accepted, and checks
 * consent on every call, so a change in consent applies to the next request.
 */
package com.talvedor.lushu.android.core.network

import android.content.Context
import com.talvedor.lushu.android.core.config.PrivacyConsentStore
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class PrivacyConsentInterceptor(
    context: Context,
) : Interceptor {
    private val appContext = context.applicationContext

    override fun intercept(chain: Interceptor.Chain): Response {
        if (PrivacyNetworkPolicy.shouldBlock(PrivacyConsentStore.isAccepted(appContext))) {
            // The message includes only the encoded path, not the query.
            throw IOException("隐私政策未同意，已拦截网络请求：${chain.request().url.encodedPath}")
        }
        return chain.proceed(chain.request())
    }
}
