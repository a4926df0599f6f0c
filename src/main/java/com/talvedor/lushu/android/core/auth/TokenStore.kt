/*
 * Keeps one auth token in encrypted shared preferences, and shared() hands out a single
 * process-wide instance built on the application context. Reads, writes and removals are all
 * synchronized on the instance, so the compare-and-clear in clearIfCurrent cannot interleave with
 * a write. If opening the encrypted file fails, the file is deleted and recreated, which drops any
 * stored token.
 */
package com.talvedor.lushu.android.core.auth

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

private const val PREFS_NAME = "ptls_secure_auth"

class TokenStore(
    context: Context,
) : AuthTokenAccess {

    private val preferences: SharedPreferences = createPreferences(context)

    @Synchronized
    override fun readToken(): String? = preferences.getString(KEY_TOKEN, null)?.takeIf { it.isNotEmpty() }

    @Synchronized
    fun writeToken(token: String) {
        // commit() writes synchronously, and a false result makes check throw
        // IllegalStateException instead of failing silently.
        check(preferences.edit().putString(KEY_TOKEN, token).commit()) {
            "Token persistence failed"
        }
    }

    @Synchronized
    fun clear() {
        check(preferences.edit().remove(KEY_TOKEN).commit()) { "Token removal failed" }
    }

    @Synchronized
    override fun clearIfCurrent(expected: String): Boolean {
        // An empty expected value never matches. The token is removed only when it still equals
        // expected, so a token written after expected was captured is kept and false is returned.
        if (expected.isEmpty() || readToken() != expected) return false
        check(preferences.edit().remove(KEY_TOKEN).commit()) { "Token removal failed" }
        return true
    }

    private fun createPreferences(context: Context): SharedPreferences {
        return try {
            buildEncryptedPreferences(context)
        } catch (_: Exception) {
            // Deleting the unreadable file before the second attempt discards whatever it held,
            // and an exception from the retry propagates to the caller.
            context.deleteSharedPreferences(PREFS_NAME)
            buildEncryptedPreferences(context)
        }
    }

    private fun buildEncryptedPreferences(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    companion object {
        private const val KEY_TOKEN = "auth_token"

        @Volatile
        private var instance: TokenStore? = null

        fun shared(context: Context): TokenStore {
            // Double-checked locking on the @Volatile field builds at most one instance; the
            // application context avoids retaining a shorter-lived Context.
            return instance ?: synchronized(this) {
                instance ?: TokenStore(context.applicationContext).also { instance = it }
            }
        }
    }
}
