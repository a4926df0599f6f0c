/*
 * Builds the WebLoginController once per view model. It wires a remote API over the shared token
 * store, the view model's coroutine scope and a monotonic clock. Both the API and the currency
 * check compare against one token snapshot taken at construction.
 */
package com.talvedor.lushu.android.features.weblogin

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient

class WebLoginViewModel(application: Application) : AndroidViewModel(application) {
    private val tokenStore = TokenStore.shared(application)
    /**
     * The token is read once here, so later writes to the store do not change this value. Only the
     * check below sees those writes.
     */
    private val token = tokenStore.readToken().orEmpty()
    /**
     * current is true only while the snapshot has the APP_ prefix and the store still returns the
     * same token. A token replaced or cleared after construction turns it false.
     */
    val controller = WebLoginController(
        api = WebLoginRemoteApi(
            service = ApiClient.mutationService(application),
            token = token,
            readToken = tokenStore::readToken
        ),
        scope = viewModelScope,
        current = { token.startsWith("APP_") && tokenStore.readToken() == token },
        elapsed = SystemClock::elapsedRealtime
    )
}
