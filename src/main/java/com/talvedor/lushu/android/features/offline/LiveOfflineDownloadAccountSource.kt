/*
 * Gives offline downloads the stored session token, the bound account key, the backend profile and
 * profile-based account binding, all reached through the application.
 */
package com.talvedor.lushu.android.features.offline

import android.app.Application
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken

internal class LiveOfflineDownloadAccountSource(
    private val application: Application
) : OfflineDownloadAccountSource {
    override fun token(): String? =
        TokenStore.shared(application).readToken()

    override fun boundKey(): String? =
        OfflineAccountBinding.current(application)

    /**
     * Sends the caller's expectedToken explicitly instead of rereading the token store.
     */
    override suspend fun profile(expectedToken: String): BackendResponse =
        ApiClient.service(application).userInfoDetail(ExplicitAuthToken(expectedToken))

    /**
     * The binding callback rereads the stored token, so binding proceeds only while expectedToken
     * is still the current session token.
     */
    override fun bindFromProfile(phone: String?, expectedToken: String): String? =
        OfflineAccountBinding.bindFromProfile(
            context = application,
            phone = phone,
            sessionStillCurrent = { token() == expectedToken }
        )
}
