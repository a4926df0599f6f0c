/*
 * Attaches credentials to outgoing requests: a per-request ExplicitAuthToken tag takes precedence
 * over the stored token, and without a token the request passes unchanged. Paths under the
 * wechat-pay and web-login app contracts get only the `token` header, while every other path also
 * gets a Bearer Authorization header.
 */
package com.talvedor.lushu.android.core.network

import com.talvedor.lushu.android.core.auth.AuthTokenAccess
import okhttp3.Interceptor
import okhttp3.Response

/** 原生请求写入 `token`，并在非 token-only 路径上附加 `Authorization: Bearer`。 */
class AuthInterceptor(
    private val tokenStore: AuthTokenAccess
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val explicitToken = chain.request().tag(ExplicitAuthToken::class.java)
        // A tag holding an empty string yields an empty token, so the request goes out without
        // credentials instead of falling back to the store.
        val token = explicitToken?.value ?: tokenStore.readToken()
        val request = if (token.isNullOrEmpty()) {
            chain.request()
        } else {
            chain.request().newBuilder()
                .header("token", token)
                .apply {
                    if (isTokenOnlyAppContract(chain.request().url.encodedPath)) {
                        removeHeader("Authorization")
                    } else {
                        header("Authorization", "Bearer $token")
                    }
                }
                .build()
        }
        return chain.proceed(request)
    }

    /**
     * wechat-pay 与 web-login 合同只发送 `token`，不带 Bearer。
     */
    private fun isTokenOnlyAppContract(path: String): Boolean {
        // Stripping the prefix lets both /lx-api/app/web-login/x and /app/web-login/x match.
        val contractPath = path.removePrefix("/lx-api")
        return contractPath.startsWith("/app/wechat-pay/") ||
            contractPath.startsWith("/app/web-login/")
    }
}
