/*
 * Binds trip-plan work to the account that was signed in when a lease was created. It snapshots
 * the token and identity, derives owner and command keys by hashing them, and later re-reads both
 * to detect a change. check turns a stale lease, or a write without an identity, into a
 * Trip40Fault.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import android.content.Context
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.features.offline.OfflineAccountBinding
import java.security.MessageDigest

class Trip40AccountLease(
    private val token: String,
    private val readToken: () -> String?,
    private val readIdentity: () -> String?,
) {
    /**
     * Read only once, so a later sign-in or sign-out makes isCurrent false.
     */
    private val identity = readIdentity()
    val owner = identity?.let { "trip40-account:$it" } ?: digest(token)
    val legacyDraftOwner = digest(token)

    fun legacyCommandKey(id: String): String = digest("$token\u0000$id")
    /**
     * Without an identity this falls back to the token-based legacy key; the NUL separator keeps
     * owner and id from running together.
     */
    fun commandKey(id: String): String = if (identity == null) legacyCommandKey(id) else digest("$owner\u0000$id")

    fun isCurrent(): Boolean =
        token.isNotBlank() && readToken() == token && readIdentity() == identity

    fun check(writing: Boolean = false) {
        if (!isCurrent()) throw Trip40Fault("ACCOUNT_CHANGED", 401)
        // A current lease with no identity can still read but cannot write.
        if (writing && identity == null) throw Trip40Fault("LOGIN_REQUIRED", 401)
    }

    companion object {
        fun capture(context: Context, token: String): Trip40AccountLease {
            val store = TokenStore.shared(context)
            return Trip40AccountLease(
                token = token,
                readToken = store::readToken,
                readIdentity = { OfflineAccountBinding.current(context) },
            )
        }

        // Lowercase hex SHA-256 of the UTF-8 bytes.
        private fun digest(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") {
                "%02x".format(it)
            }
    }
}
