package com.talvedor.lushu.android.features.auth

import com.talvedor.lushu.android.core.network.BackendResponse

/**
 * Backend and storage calls for the auth flow. Legacy members default to no-ops, so
 * implementations without legacy data need not override them.
 */
internal interface AuthOperations {
    suspend fun sendCode(phone: String): BackendResponse
    suspend fun login(phone: String, code: String): BackendResponse
    fun readToken(): String?
    fun writeToken(token: String)
    fun clearToken()
    /**
     * sessionStillCurrent is handed through unchanged for the binding to consult.
     */
    suspend fun bindOfflineAccount(phone: String, sessionStillCurrent: () -> Boolean)

    /** Existing token candidate for the one-time legacy import offer. */
    fun readLegacyToken(): String? = null

    /** Legacy search history candidate. */
    fun readLegacySearchHistory(): List<String> = emptyList()

    /** Fetches the profile for an explicitly given legacy token. */
    suspend fun profileForLegacyToken(token: String): BackendResponse = BackendResponse(-1)

    /** True when the legacy import has already been handled. */
    fun hasLegacyHandledMarker(): Boolean = false

    /** Records that the legacy import has been handled. */
    fun markLegacyHandled() = Unit

    /**
     * Writes the restored search history. Returns whether the list was written.
     */
    fun writeRestoredSearchHistory(words: List<String>): Boolean = false
}
