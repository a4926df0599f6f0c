/*
 * Implements AuthOperations for the running app by forwarding each call to ApiClient's auth
 * service, the shared TokenStore, OfflineAccountBinding or LegacyUniSessionStore, always passing
 * the application. Network calls build JSON request bodies and hand back the BackendResponse
 * without inspecting it. The token methods all go through one TokenStore fetched when the instance
 * is built. The legacy candidate, marker and history methods delegate to LegacyUniSessionStore.
 */
package com.talvedor.lushu.android.features.auth

import android.app.Application

import com.talvedor.lushu.android.core.auth.LegacyUniSessionStore
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.features.offline.OfflineAccountBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class LiveAuthOperations(private val application: Application) : AuthOperations {
    private val tokenStore = TokenStore.shared(application)

    override suspend fun sendCode(phone: String): BackendResponse =
        ApiClient.authService(application).sendPhoneCode(buildJsonObject {
            // The number goes out twice, under both the "phone" and "mobile" keys, with the same
            // value.
            put("phone", phone)
            put("mobile", phone)
        })

    override suspend fun login(phone: String, code: String): BackendResponse =
        ApiClient.authService(application).phoneCodeLogin(buildJsonObject {
            put("phone", phone)
            put("mobile", phone)
            put("code", code)
        })

    override fun readToken(): String? = tokenStore.readToken()

    override fun writeToken(token: String) = tokenStore.writeToken(token)

    override fun clearToken() = tokenStore.clear()

    override suspend fun bindOfflineAccount(phone: String, sessionStillCurrent: () -> Boolean): Unit =
        withContext(Dispatchers.IO) {
            OfflineAccountBinding.onLogin(application, phone, sessionStillCurrent)
        }

    override fun readLegacyToken(): String? = LegacyUniSessionStore.readCandidate(application)

    override fun readLegacySearchHistory(): List<String> =
        LegacyUniSessionStore.readSearchHistory(application)

    override suspend fun profileForLegacyToken(token: String): BackendResponse =
        ApiClient.authService(application)
            .userInfoDetail(ExplicitAuthToken(token, true))

    override fun hasLegacyHandledMarker(): Boolean = LegacyUniSessionStore.isHandled(application)

    override fun markLegacyHandled() = LegacyUniSessionStore.markHandled(application)

    override fun writeRestoredSearchHistory(words: List<String>): Boolean =
        LegacyUniSessionStore.writeRestoredSearchHistory(application, words)
}
