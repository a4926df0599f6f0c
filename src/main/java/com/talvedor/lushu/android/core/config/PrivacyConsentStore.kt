package com.talvedor.lushu.android.core.config

import android.content.Context

/**
 * Whether the user accepted the privacy policy and user agreement on the consent screen. Until then
 * no request leaves the app (PrivacyConsentInterceptor) and no usage is recorded.
 */
object PrivacyConsentStore {
    private const val PREFERENCES = "ptls_privacy_consent"
    private const val ACCEPTED = "accepted"

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun isAccepted(context: Context): Boolean = preferences(context).getBoolean(ACCEPTED, false)

    /** True once the acceptance is stored. */
    fun accept(context: Context): Boolean = preferences(context).edit().putBoolean(ACCEPTED, true).commit()

    /** True once the acceptance is removed (the consent is withdrawn in Settings). */
    fun withdraw(context: Context): Boolean = preferences(context).edit().remove(ACCEPTED).commit()
}
