/*
 * Remembers share consent per token by storing a prefixed digest of the token in private shared
 * preferences. Because a grant overwrites the single key, only the last granted token counts.
 * Blank tokens are never checked or granted, and any exception while reading or writing is logged
 * by class name only and reported as false.
 */
package com.talvedor.lushu.android.features.routedetail.hz

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.security.MessageDigest

object HzShareConsentStore {
    private const val PREFERENCES = "hz_share_consent"
    private const val TOKEN_DIGEST = "token_digest"

    fun isGranted(context: Context, token: String): Boolean =
        token.isNotBlank() && try {
            // A missing entry reads as null, which never equals a digest, so no earlier grant
            // means false.
            preferences(context).getString(TOKEN_DIGEST, null) == digest(token)
        } catch (e: Exception) {
            Log.w("HzShareConsent", "Stored choice unavailable: ${e.javaClass.simpleName}")
            false
        }

    fun grant(context: Context, token: String): Boolean =
        token.isNotBlank() && try {
            // commit writes synchronously and returns whether the write succeeded, so a failed
            // write reaches the caller as false.
            preferences(context).edit().putString(TOKEN_DIGEST, digest(token)).commit()
        } catch (e: Exception) {
            Log.w("HzShareConsent", "Choice persistence unavailable: ${e.javaClass.simpleName}")
            false
        }

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    // Only a prefixed SHA-256 hex digest of the token is stored, never the token itself.
    private fun digest(token: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("ptls-hz-consent-v1:$token".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
